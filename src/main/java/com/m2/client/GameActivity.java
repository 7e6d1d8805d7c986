/*
 * Connects a native game engine running in a NativeActivity to Android services: window and
 * keyboard insets, display refresh rate, text input, an options dialog, an embedded WebView,
 * browser links, microphone permission, JPEG saving and a background-session timer. Most public
 * methods post their work with runOnUiThread, so they can be called from any thread, and results
 * go back through the static native methods near the end. Typing takes one of two paths: TextSink,
 * a 1x1 view that streams committed text and key codes, or SoftEditor, a hidden EditText that
 * mirrors a whole field with a codepoint cursor for one numbered session at a time. Inset
 * listeners write safeInsets and imeInset on the UI thread, and the getters read them from other
 * threads, so both fields are volatile. onCreate builds overlay and input, and every later method
 * depends on them.
 */
package com.m2.client;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class GameActivity extends NativeActivity
{
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so a
     * newer activity's reference is never erased by an older one being destroyed.
     */
    private static volatile GameActivity alive;
    /**
     * True from onPrepare to onEnd of a keyboard animation. While it is true the inset listener
     * skips keyboard reports, so the per-frame heights from onProgress are not overwritten by the
     * animation's final target.
     */
    private boolean imeAnimating;
    private TextSink input;
    private SoftEditor editor;
    private FrameLayout overlay;
    private AlertDialog options;
    /**
     * Replaced by a new array on each update instead of being written in place, so a reader never
     * sees a mix of old and new values. Stays all zeros below Android 11.
     */
    private volatile int[] safeInsets = new int[4];
    private volatile int imeInset;
    /**
     * Main-looper handler that runs the backgroundExpired timer posted in onPause.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 in the foreground. onPause sets it to the current elapsedRealtime when the background
     * session is off, or to that time plus BACKGROUND_LIMIT_MS when it is on.
     */
    private volatile long backgroundDeadline;
    private WebView web;
    /**
     * 120000 ms, so the session may stay in the background for two minutes before a disconnect is
     * requested.
     */
    static final long BACKGROUND_LIMIT_MS = 120_000L;

    /** Sessão do teclado virtual reportada ao motor. */
    private int editorSession;
    /** Cai a 1ª vez que um native do editor não é achado no motor. */
    private static boolean softNatives = true;

    private static final String PREFS = "options";
    private static final String PREF_BACKGROUND = "background_session";

    /**
     * Defaults to true when the preference has never been written. Options menu item 1 flips it.
     */
    boolean backgroundEnabled()
    {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_BACKGROUND, true);
    }

    static final String PRIVACY_URL = "https://game.example/politicas-de-privacidade";
    static final String DELETE_ACCOUNT_URL = "https://game.example/excluir-conta";

    @Override
    protected void onCreate(Bundle state)
    {
        // Both calls run before super.onCreate, which is where NativeActivity loads and starts its
        // native code.
        CrashReports.onAppStart(this);
        EngineLoader.load(this);
        super.onCreate(state);
        alive = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // layoutInDisplayCutoutMode only exists from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        Immersive.apply(getWindow());
        // Posts a search for a 60 Hz mode at the current resolution; with no such mode the display
        // is left as it is.
        requestRefreshRate(60f);

        input = new TextSink(this);
        overlay = new FrameLayout(this);
        // TextSink has to be in the view hierarchy to take focus and get an input connection. One
        // pixel is enough and keeps it out of sight.
        overlay.addView(input, new FrameLayout.LayoutParams(1, 1));
        addContentView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // safeInsets (cantos/câmera/barras) e imeInset (altura do teclado)
        // vão pro motor. Antes do Android 11 só a altura do teclado.
        overlay.setOnApplyWindowInsetsListener((view, insets) -> {
            // Android 11 and later report safe areas and the keyboard separately. Older versions
            // only give the bottom system-window inset, which is used as the keyboard height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                Insets cut = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
                safeInsets = new int[] { cut.left, cut.top, cut.right, cut.bottom };
                // While a keyboard animation runs, onProgress does the reporting instead.
                if (!imeAnimating)
                    reportIme(insets.isVisible(WindowInsets.Type.ime())
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0);
            }
            else
                reportIme(insets.getSystemWindowInsetBottom());
            // The insets are returned unconsumed so children of overlay still receive them.
            return insets;
        });
        // Segue a animação do teclado quadro a quadro.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            overlay.setWindowInsetsAnimationCallback(
                new WindowInsetsAnimation.Callback(
                    WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE)
            {
                public void onPrepare(WindowInsetsAnimation anim)
                {
                    // Only keyboard animations matter here; system-bar animations leave
                    // imeAnimating unchanged.
                    if ((anim.getTypeMask() & WindowInsets.Type.ime()) != 0)
                        imeAnimating = true;
                }

                public WindowInsets onProgress(WindowInsets insets,
                    List<WindowInsetsAnimation> running)
                {
                    // Reports the keyboard height for this frame once, at the first running
                    // animation that includes the keyboard.
                    for (WindowInsetsAnimation a : running)
                        if ((a.getTypeMask() & WindowInsets.Type.ime()) != 0)
                        {
                            reportIme(insets.getInsets(WindowInsets.Type.ime()).bottom);
                            break;
                        }
                    return insets;
                }

                public void onEnd(WindowInsetsAnimation anim)
                {
                    // Animations that do not involve the keyboard end without a final report.
                    if ((anim.getTypeMask() & WindowInsets.Type.ime()) == 0) return;
                    imeAnimating = false;
                    // Fecha a conta com os insets de verdade da hora.
                    WindowInsets live = overlay.getRootWindowInsets();
                    // getRootWindowInsets is null when the view is not attached, and then no final
                    // report is made.
                    if (live != null)
                        reportIme(live.isVisible(WindowInsets.Type.ime())
                            ? live.getInsets(WindowInsets.Type.ime()).bottom : 0);
                }
            });
    }

    /**
     * Stores the height for getImeInset and sends it with the overlay height, both in pixels.
     * Example: an 800 px keyboard over a 2400 px overlay sends (800, 2400).
     */
    private void reportIme(int height)
    {
        imeInset = height;
        reportSoftInsets(height, overlay.getHeight());
    }

    /** Prefere o modo de tela com a mesma resolução e a taxa mais próxima de hz. */
    public void requestRefreshRate(float hz)
    {
        // Takes the first supported mode with the same physical size whose rate is within 1 Hz of
        // hz. For hz = 60, modes at 59.94 or 60.0 match and a 90 Hz mode does not. setAttributes
        // is only called when the preferred mode actually changes.
        runOnUiThread(() -> {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode match = null;
            for (Display.Mode mode : display.getSupportedModes())
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight()
                    && Math.abs(mode.getRefreshRate() - hz) < 1f)
                {
                    match = mode;
                    break;
                }
            if (match == null) return;
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            if (layout.preferredDisplayModeId != match.getModeId())
            {
                layout.preferredDisplayModeId = match.getModeId();
                getWindow().setAttributes(layout);
                Log.i("m2client", "display mode " + match.getModeId()
                    + " (" + match.getRefreshRate() + " Hz) preferido");
            }
        });
    }

    /** Maior taxa de quadros na resolução atual (no mínimo 60). */
    public float maxRefreshRate()
    {
        // Runs on the calling thread. Only modes at the current physical size count. Example: 60,
        // 90 and 120 Hz at this size plus 144 Hz at another size gives 120. The floor of 60 means
        // a display with only 50 Hz modes still reports 60.
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        float max = 60f;
        for (Display.Mode mode : display.getSupportedModes())
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                && mode.getPhysicalHeight() == current.getPhysicalHeight())
                max = Math.max(max, mode.getRefreshRate());
        return max;
    }

    // ----- Teclado virtual alternativo -----

    /** Texto livre, com autocorreção. */
    static final int SK_TEXT = 0;
    /** Só dígitos. */
    static final int SK_NUMBER = 1;
    /** Senha escondida. */
    static final int SK_PASSWORD = 2;
    /** ID de conta: visível, sem sugestões. */
    static final int SK_ACCOUNT = 3;

    /**
     * Created on first use and added to overlay only once. Callers run on the UI thread.
     */
    private SoftEditor ensureEditor()
    {
        if (editor == null)
        {
            editor = new SoftEditor(this);
            overlay.addView(editor, new FrameLayout.LayoutParams(1, 1));
        }
        return editor;
    }

    static boolean isAlive()
    {
        return alive != null;
    }

    /** Motor sem estes nativos: registra a falha uma vez e, daí em
     *  diante, as chamadas nem saem do Java. */
    private static void noSoftNatives(UnsatisfiedLinkError err)
    {
        // softNatives is static and is never set back to true in this class, so after the first
        // missing native all three report methods return at once for the rest of the process.
        softNatives = false;
        Log.w("m2client", "SoftKeyboard: o motor não tem os natives do editor", err);
    }

    /**
     * The cursor is in codepoints, as computed by SoftEditor.report.
     */
    static void reportSoftText(int session, String text, int cursor)
    {
        if (!softNatives) return;
        try { nativeSoftKeyboardText(session, text, cursor); }
        catch (UnsatisfiedLinkError err) { noSoftNatives(err); }
    }

    static void reportSoftAction(int session)
    {
        if (!softNatives) return;
        try { nativeSoftKeyboardAction(session); }
        catch (UnsatisfiedLinkError err) { noSoftNatives(err); }
    }

    static void reportSoftInsets(int bottom, int viewport)
    {
        if (!softNatives) return;
        try { nativeSoftKeyboardInsets(bottom, viewport); }
        catch (UnsatisfiedLinkError err) { noSoftNatives(err); }
    }

    /**
     * Coming back to the foreground cancels both the timer and the keep-alive service, and zeroes
     * the deadline that getBackgroundDeadlineMs exposes.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Immersive.apply(getWindow());
        // De volta ao primeiro plano: sem timer rodando, nem serviço.
        handler.removeCallbacks(backgroundExpired);
        backgroundDeadline = 0;
        SessionKeepAliveService.stop(this);
    }

    @Override
    protected void onPause()
    {
        // Nothing happens when the activity is finishing. With the background option off, a
        // disconnect is requested at once. With it on, example: elapsedRealtime 500000 gives a
        // deadline of 620000, and the timer and the service are both started with the same 120000
        // ms limit.
        super.onPause();
        if (!isFinishing() && !backgroundEnabled())
        {
            backgroundDeadline = SystemClock.elapsedRealtime();
            nativeRequestBackgroundDisconnect();
        }
        else if (!isFinishing())
        {
            // Passado o prazo, o timer e o serviço em primeiro plano
            // pedem a desconexão da sessão.
            backgroundDeadline = SystemClock.elapsedRealtime() + BACKGROUND_LIMIT_MS;
            handler.postDelayed(backgroundExpired, BACKGROUND_LIMIT_MS);
            SessionKeepAliveService.start(this, BACKGROUND_LIMIT_MS);
        }
    }

    public void showOptionsMenu()
    {
        runOnUiThread(() -> {
            // A second call while the dialog is open, or while the activity is finishing, does
            // nothing.
            if (isFinishing() || (options != null && options.isShowing())) return;
            boolean bgOn = backgroundEnabled();
            boolean crashOn = CrashReports.enabled(this);
            // The array order must match the case numbers in the switch below. bgOn and crashOn
            // are read when the dialog is built, so choosing a toggle writes the opposite of what
            // the menu showed.
            CharSequence[] items = {
                getString(R.string.options_game_menu),
                getString(bgOn ? R.string.options_background_on : R.string.options_background_off),
                getString(crashOn ? R.string.options_crash_reports_on : R.string.options_crash_reports_off),
                getString(R.string.options_privacy),
                getString(R.string.options_delete_account),
                getString(R.string.options_quit),
            };
            options = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.options_title)
                .setItems(items, (dialog, which) -> {
                    switch (which)
                    {
                        // Action code 1 is passed to the engine as is.
                        case 0: nativeMenuAction(1); break; // abre o menu do jogo
                        case 1:
                            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putBoolean(PREF_BACKGROUND, !bgOn).apply();
                            break;
                        case 2:
                            CrashReports.setEnabled(this, !crashOn);
                            break;
                        case 3: openUrl(PRIVACY_URL); break;
                        case 4: openUrl(DELETE_ACCOUNT_URL); break;
                        case 5: confirmQuit(); break;
                    }
                })
                .setNegativeButton(R.string.options_cancel, null)
                .create();
            // Dismissing the dialog puts the game window back into immersive mode.
            options.setOnDismissListener(d -> Immersive.apply(getWindow()));
            showImmersive(options);
        });
    }

    /** Mostra o diálogo sem foco, aplica o imersivo na janela dele e só
     *  então devolve o foco. */
    private static void showImmersive(AlertDialog dialog)
    {
        // If the dialog has no window it is shown plainly. Otherwise its window is kept
        // unfocusable while it is shown, immersive mode is applied to it, and only then may it
        // take focus.
        Window window = dialog.getWindow();
        if (window == null) { dialog.show(); return; }
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        Immersive.apply(window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void confirmQuit()
    {
        // The positive button finishes the activity and removes its task. Cancel or dismiss only
        // restores immersive mode.
        showImmersive(new AlertDialog.Builder(
                this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(R.string.options_quit_confirm)
            .setPositiveButton(R.string.options_quit, (dialog, which) -> finishAndRemoveTask())
            .setNegativeButton(R.string.options_cancel, null)
            .setOnDismissListener(d -> Immersive.apply(getWindow()))
            .create());
    }

    @Override
    protected void onDestroy()
    {
        // The dialog, timer and service are torn down before super.onDestroy.
        if (options != null) options.dismiss();
        handler.removeCallbacks(backgroundExpired);
        SessionKeepAliveService.stop(this);
        if (alive == this) alive = null;
        super.onDestroy();
    }

    /**
     * Kept as a single field so that removeCallbacks in onResume and onDestroy matches the exact
     * Runnable posted in onPause.
     */
    private final Runnable backgroundExpired = GameActivity::nativeRequestBackgroundDisconnect;

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        // Immersive mode is applied again whenever the window regains focus.
        if (focus) Immersive.apply(getWindow());
    }

    /**
     * Makes TextSink focusable and focused first, so the keyboard opens with TextSink's input
     * connection.
     */
    public void showKeyboard()
    {
        runOnUiThread(() -> {
            input.setFocusableInTouchMode(true);
            input.requestFocus();
            getSystemService(InputMethodManager.class).showSoftInput(input, 0);
        });
    }

    public void hideKeyboard()
    {
        runOnUiThread(() -> {
            // The half-typed composition is dropped and older connections are invalidated, so
            // nothing sent on them arrives after the keyboard closes. The restart hands the IME a
            // connection of the new generation for when the keyboard is shown again.
            input.dropComposing();
            getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(input.getWindowToken(), 0);
            getSystemService(InputMethodManager.class).restartInput(input);
        });
    }

    /**
     * The new task gets the current pid as an extra. Whether or not the restart screen starts, the
     * task is finished and the process exits with status 0.
     */
    public void restartApp()
    {
        runOnUiThread(() -> {
            // Abre a tela de reinício com o pid atual e encerra o processo.
            try
            {
                startActivity(new Intent(this, RestartActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("pid", android.os.Process.myPid()));
                Log.i("m2client", "RestartApp: reabrindo o jogo");
            }
            catch (RuntimeException err)
            {
                Log.w("m2client", "RestartApp: a tela de reinício não abriu", err);
            }
            finishAndRemoveTask();
            Runtime.getRuntime().exit(0);
        });
    }

    /**
     * Same as hideKeyboard without closing the keyboard: the old connection's generation becomes
     * stale and restartInput hands the IME a new connection.
     */
    public void resetKeyboardInput()
    {
        runOnUiThread(() -> {
            input.dropComposing();
            getSystemService(InputMethodManager.class).restartInput(input);
        });
    }

    /** Mostra ou esconde o teclado do sistema no campo ativo: o do teclado
     *  virtual, se houver sessão aberta, senão o TextSink. */
    public void showSoftKeyboard(boolean on)
    {
        // SoftEditor is focusable only between softKeyboardBegin and softKeyboardEnd, so that is
        // when it is the target; otherwise TextSink is.
        runOnUiThread(() -> {
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            View view = (editor != null && editor.isFocusable())
                ? editor : input;
            if (on)
            {
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                imm.showSoftInput(view, 0);
            }
            else
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * Abre o teclado virtual num campo: o texto chega junto e o cursor
     * vai pro fim. Uma sessão por vez; a anterior cai.
     */
    public void softKeyboardBegin(int session, String text, int kind, int lengthMax,
        boolean enterAdvances)
    {
        // editorSession is set before the text, so every report from this field carries the new
        // session number. suppress keeps setText and setSelection from being reported as typing.
        runOnUiThread(() -> {
            SoftEditor e = ensureEditor();
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            editorSession = session;
            e.suppress = true; // o setText abaixo não é digitação
            // Kinds other than 1, 2 or 3 fall back to free text with autocorrect. The account kind
            // uses a visible-password variation with no suggestions.
            e.setInputType(kind == SK_NUMBER
                ? InputType.TYPE_CLASS_NUMBER
                : kind == SK_PASSWORD
                    ? InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : kind == SK_ACCOUNT
                    ? InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    : InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            e.setSingleLine(true);
            // Enter shows as Send or Done; the editor-action listener reports either one the same
            // way. Personalized learning is turned off for password and account fields.
            e.setImeOptions((enterAdvances
                    ? EditorInfo.IME_ACTION_SEND
                    : EditorInfo.IME_ACTION_DONE)
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | ((kind == SK_PASSWORD || kind == SK_ACCOUNT)
                        ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                        : 0));
            // A lengthMax of 0 or less clears all filters. The filters also apply to the setText
            // below, so initial text longer than lengthMax is cut.
            e.setFilters(lengthMax > 0
                ? new InputFilter[] {
                    new InputFilter.LengthFilter(lengthMax) }
                : new InputFilter[0]);
            e.setText(text != null ? text : "");
            e.setSelection(e.length());
            e.suppress = false;
            // Focusability is restored only after suppress is cleared; from here report() may
            // send. restartInput gives the IME the new input type and options.
            e.setFocusable(true);
            e.setFocusableInTouchMode(true);
            e.requestFocus();
            imm.restartInput(e);
            imm.showSoftInput(e, 0);
        });
    }

    /** Troca o texto do campo sem fechar a sessão; o cursor vai pro fim. */
    public void softKeyboardSetText(String text)
    {
        runOnUiThread(() -> {
            // Ignored when no session is open, which is when the editor is missing or not
            // focusable.
            if (editor == null || !editor.isFocusable()) return;
            editor.suppress = true;
            editor.setText(text != null ? text : "");
            editor.setSelection(editor.length());
            editor.suppress = false;
        });
    }

    /**
     * Move o cursor sem mexer no texto. A posição vem em codepoints (como
     * no jogo); o Java fala UTF-16 — a conversão é daqui.
     */
    public void softKeyboardSetCursor(int cursor)
    {
        runOnUiThread(() -> {
            if (editor == null || !editor.isFocusable()) return;
            // Example: "a😀b" has UTF-16 length 4 and 3 codepoints. cursor 2 becomes UTF-16 offset
            // 3, after the emoji. cursor -1 clamps to 0, and cursor 9 clamps to 3, which is offset
            // 4.
            String s = editor.getText().toString();
            int points = s.codePointCount(0, s.length());
            int target = Math.max(0, Math.min(cursor, points));
            // Mover o cursor a pedido do motor não volta como reporte.
            editor.suppress = true;
            editor.setSelection(s.offsetByCodePoints(0, target));
            editor.suppress = false;
        });
    }

    /** Encerra a sessão: esconde o teclado, limpa o campo e devolve o foco
     *  ao TextSink. */
    public void softKeyboardEnd()
    {
        runOnUiThread(() -> {
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            // Without an editor no session was ever started, so there is nothing to close.
            if (editor == null) return;
            imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            // The field is cleared without a report, and focusability is then dropped so report()
            // stays silent. Focus and a new input connection go back to TextSink.
            editor.suppress = true;
            editor.setText("");
            editor.suppress = false;
            editor.clearFocus();
            editor.setFocusable(false);
            editor.setFocusableInTouchMode(false);
            input.requestFocus();
            imm.restartInput(input);
        });
    }

    /* ----- WebView ----- */

    public void webShow(String url, int x, int y, int width, int height)
    {
        runOnUiThread(() -> {
            try
            {
                // The WebView is built once and kept after webHide. It is added with the requested
                // size, and placeWeb then sets its position.
                if (web == null)
                {
                    web = new WebView(this);
                    WebSettings settings = web.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setSupportZoom(false);
                    web.setWebViewClient(new WebViewClient());
                    overlay.addView(
                        web, new FrameLayout.LayoutParams(width, height));
                }
                // Position and size are applied on every show, including the first.
                placeWeb(x, y, width, height);
                web.setVisibility(View.VISIBLE);
                web.loadUrl(url);
                web.requestFocus();
            }
            catch (RuntimeException err)
            {
                // Any RuntimeException from creating, placing or loading the WebView is logged,
                // and the call does nothing more.
                Log.w("m2client", "WebView indisponível", err);
            }
        });
    }

    public void webMove(int x, int y, int width, int height)
    {
        runOnUiThread(() -> {
            // Does nothing before the first webShow or after webDestroy.
            if (web != null) placeWeb(x, y, width, height);
        });
    }

    public void webHide()
    {
        runOnUiThread(() -> {
            // Hides the view but keeps the instance. The blank page stops the old page, and focus
            // returns to TextSink for keyboard input.
            if (web == null) return;
            web.setVisibility(View.GONE);
            web.loadUrl("about:blank");
            input.requestFocus();
        });
    }

    public void webDestroy()
    {
        runOnUiThread(() -> {
            if (web == null) return;
            // The view is removed from overlay before destroy, and the field is nulled so the next
            // webShow builds a new one.
            overlay.removeView(web);
            web.destroy();
            web = null;
        });
    }

    private void placeWeb(int x, int y, int width, int height)
    {
        // The cast holds because the WebView is always added to overlay with
        // FrameLayout.LayoutParams. Margins give the x and y offsets inside overlay.
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) web.getLayoutParams();
        layout.leftMargin = x;
        layout.topMargin = y;
        // Sizes are at least 1 px; example: width 0 becomes 1.
        layout.width = Math.max(1, width);
        layout.height = Math.max(1, height);
        web.setLayoutParams(layout);
    }

    /** [left, top, right, bottom] dos cantos/câmera/barras, em pixels de
     *  tela. */
    public int[] getSafeInsets()
    {
        // Returns the current array itself, not a copy.
        return safeInsets;
    }

    /** Altura do teclado na tela, em pixels do sistema (0 = fechado). */
    public int getImeInset()
    {
        return imeInset;
    }

    public String getGameRoot()
    {
        return GamePaths.gameRoot(this).getAbsolutePath();
    }

    /** android_id do aparelho para o login; vazio se o sistema não der. */
    public String getLoginDeviceId()
    {
        try
        {
            // Returns "" when the system gives null or the lookup throws.
            String id = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        }
        catch (Exception err)
        {
            return "";
        }
    }

    /** Hora limite (elapsedRealtime) da sessão em segundo plano; 0 em
     *  primeiro plano. */
    public long getBackgroundDeadlineMs()
    {
        return backgroundDeadline;
    }

    /** Abre links http(s) no navegador do sistema. */
    public boolean openUrl(String url)
    {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://")))
            return false;
        runOnUiThread(() -> {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (Exception err)
            {
                Log.w("m2client", "openUrl: nenhum navegador abriu " + url, err);
            }
        });
        return true;
    }

    /* ----- Permissão do microfone para o chat de voz ----- */

    public boolean hasMicPermission()
    {
        // Checks the runtime RECORD_AUDIO permission.
        return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Já tinha a permissão: avisa o motor na hora; senão abre o pedido do
     *  sistema e o aviso sai em onRequestPermissionsResult. */
    public boolean requestMicPermission()
    {
        // Always returns true. When the permission is already granted the engine is told at once;
        // otherwise the answer comes later through onRequestPermissionsResult.
        if (hasMicPermission())
        {
            notifyMicPermission(true);
            return true;
        }
        runOnUiThread(() -> requestPermissions(
            new String[] { android.Manifest.permission.RECORD_AUDIO }, REQUEST_MIC));
        return true;
    }

    /**
     * Request code that onRequestPermissionsResult uses to recognize the microphone request.
     */
    static final int REQUEST_MIC = 7101;

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results)
    {
        super.onRequestPermissionsResult(code, perms, results);
        // An empty results array, as when the request is cancelled, counts as denied.
        if (code == REQUEST_MIC)
            notifyMicPermission(results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Not guarded by softNatives: a missing native is logged on every call.
     */
    private static void notifyMicPermission(boolean granted)
    {
        try
        {
            nativeMicPermission(granted);
        }
        catch (UnsatisfiedLinkError err)
        {
            Log.w("m2client", "motor sem o chat de voz do celular", err);
        }
    }

    /**
     * Grava pixels RGB (3 bytes por pixel) como JPEG em path.
     * false = a escrita falhou.
     */
    public boolean saveJpeg(byte[] pixels, int width, int height, int quality, String path)
    {
        // pixels must hold at least width*height*3 bytes in R, G, B order. Each pixel becomes
        // opaque ARGB; example: bytes 0x12, 0x34, 0x56 give 0xFF123456.
        int[] argb = new int[width * height];
        for (int i = 0, p = 0; i < argb.length; i++, p += 3)
            argb[i] = 0xFF000000
                | ((pixels[p] & 0xFF) << 16)
                | ((pixels[p + 1] & 0xFF) << 8)
                | (pixels[p + 2] & 0xFF);
        Bitmap bmp = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // Returns compress's own result. An IOException, for example when the file cannot be
        // opened, gives false. The bitmap is recycled in finally, after the stream is closed.
        try (FileOutputStream out = new FileOutputStream(path))
        {
            return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        catch (IOException err)
        {
            return false;
        }
        finally
        {
            bmp.recycle();
        }
    }

    /** Notificação na barra, pelo serviço da sessão. */
    public void postNotification(String title, String text)
    {
        // Posted to the UI thread; the keep-alive service shows the notification.
        runOnUiThread(() -> SessionKeepAliveService.notify(this, title, text));
    }

    public static native void nativeKeyDown(int winKeyCode);
    public static native void nativeCommitText(String text);
    public static native void nativeMenuAction(int action);
    public static native void nativeRequestBackgroundDisconnect();
    public static native void nativeMicPermission(boolean granted);
    public static native void nativeSoftKeyboardText(int session, String text, int cursor);
    public static native void nativeSoftKeyboardAction(int session);
    public static native void nativeSoftKeyboardInsets(int bottom, int viewport);

    /**
     * View invisível que recebe o teclado do sistema e repassa texto e
     * teclas ao motor.
     */
    static final class TextSink extends View
    {
        /**
         * Text the IME is still composing. The engine sees nothing of it until it is committed,
         * finished or flushed by Enter.
         */
        private String composing = "";
        /** Geração da conexão: callbacks de conexões antigas não mandam
         *  texto ao motor. */
        private int generation;

        TextSink(Context context)
        {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        /** Descarta a composição e invalida a conexão atual. */
        void dropComposing()
        {
            // Bumping generation makes every connection created before this call stop sending
            // text.
            composing = "";
            generation++;
        }

        @Override
        public boolean onCheckIsTextEditor()
        {
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo info)
        {
            // No suggestions and no fullscreen or extract UI, so the keyboard only feeds this
            // view.
            info.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            info.imeOptions = EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            // Each connection keeps the generation it was created with. After dropComposing,
            // current() is false for it.
            int connGeneration = generation;
            return new BaseInputConnection(this, false)
            {
                private boolean current()
                {
                    return connGeneration == TextSink.this.generation;
                }

                // Despeja a composição acumulada, se a conexão ainda vale.
                private void commitComposing()
                {
                    // composing is cleared even for a stale connection, so old text is never sent
                    // later.
                    if (current() && composing.length() > 0)
                        nativeCommitText(composing);
                    composing = "";
                }

                @Override
                public boolean commitText(CharSequence text, int newCursorPosition)
                {
                    // The committed text replaces any composition; example: composing "hel" then
                    // commit "hello" sends "hello" once.
                    composing = "";
                    if (current() && text.length() > 0)
                        nativeCommitText(text.toString());
                    return true;
                }

                @Override
                public boolean setComposingText(CharSequence text, int newCursorPosition)
                {
                    // Only stored; updates from a stale connection are ignored.
                    if (current())
                        composing = text.toString();
                    return true;
                }

                @Override
                public boolean finishComposingText()
                {
                    commitComposing();
                    return true;
                }

                @Override
                public boolean deleteSurroundingText(int before, int after)
                {
                    // Each removed character becomes one key press: (2, 0) sends KEY_BACK (8)
                    // twice, and (0, 1) sends KEY_DELETE (46) once.
                    for (int i = 0; i < before; i++)
                        nativeKeyDown(KEY_BACK);
                    for (int i = 0; i < after; i++)
                        nativeKeyDown(KEY_DELETE);
                    return true;
                }

                @Override
                public boolean performEditorAction(int actionCode)
                {
                    // The composition is flushed before Return, so the engine receives the text
                    // before code 13.
                    commitComposing();
                    nativeKeyDown(KEY_RETURN);
                    return true;
                }

                @Override
                public boolean sendKeyEvent(KeyEvent event)
                {
                    // Only key-down events act; key-up events are accepted and ignored.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_TAB:
                            nativeKeyDown(KEY_TAB);
                            break;
                        case KeyEvent.KEYCODE_FORWARD_DEL:
                            nativeKeyDown(KEY_DELETE);
                            break;
                        case KeyEvent.KEYCODE_ENTER:
                            commitComposing();
                            nativeKeyDown(KEY_RETURN);
                            break;
                        case KeyEvent.KEYCODE_DEL:
                            nativeKeyDown(KEY_BACK);
                            break;
                        default:
                            // getUnicodeChar returns 0 for keys with no character, which are
                            // dropped. Character.toChars also covers codepoints above 0xFFFF.
                            int point = event.getUnicodeChar();
                            if (point != 0)
                                nativeCommitText(new String(Character.toChars(point)));
                            break;
                    }
                    return true;
                }
            };
        }
    }
    // Códigos de tecla do Windows esperados pelo motor.
    static final int KEY_BACK = 8, KEY_TAB = 9, KEY_RETURN = 13,
        KEY_DELETE = 46;

    /** Campo invisível do teclado virtual: o IME edita aqui e o texto e o
     *  cursor são reportados ao motor. */
    final class SoftEditor extends EditText
    {
        boolean suppress; // mudança feita a pedido do motor, não digitação
        /**
         * report() can be reached during EditText's own construction; ready stays false until this
         * constructor ends, so nothing is reported before then.
         */
        private boolean ready;

        SoftEditor(Context context)
        {
            super(context);
            // No background, zero alpha and no cursor keep the field invisible. It stays
            // unfocusable until softKeyboardBegin opens a session.
            setBackground(null);
            setAlpha(0f);
            setCursorVisible(false);
            setSingleLine(true);
            setFocusable(false);
            setFocusableInTouchMode(false);
            addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text,
                                              int start, int count, int after) {}
                public void onTextChanged(CharSequence text,
                                          int start, int before, int count) {}
                public void afterTextChanged(Editable text)
                {
                    report();
                }
            });
            setOnEditorActionListener((v, actionId, event) -> {
                // Só ENTER/NUMPAD ENTER de teclado; a ação sai no DOWN e
                // o UP é engolido.
                if (event != null)
                {
                    int code = event.getKeyCode();
                    // Other keys return false so the default handling still runs.
                    if (code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER)
                        return false;
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;
                }
                reportSoftAction(editorSession);
                return true;
            });
            // From here on, text and selection changes can be reported.
            ready = true;
        }

        // Reporta o cursor junto com o texto.
        @Override
        protected void onSelectionChanged(int start, int end)
        {
            // Cursor moves are reported too, not only text edits.
            super.onSelectionChanged(start, end);
            report();
        }

        private void report()
        {
            // Silent before construction ends, during engine-driven changes, and outside a
            // session.
            if (!ready || suppress || !isFocusable()) return;
            String text = getText().toString();
            // getSelectionStart can be -1 with no selection, which clamps to 0. Example: "a😀b"
            // with the cursor at UTF-16 offset 3 reports codepoint 2.
            int cursor = Math.max(0, Math.min(getSelectionStart(), text.length()));
            // String.length() é UTF-16; o cursor do jogo é em codepoints.
            reportSoftText(
                editorSession, text, text.codePointCount(0, cursor));
        }
    }
}
