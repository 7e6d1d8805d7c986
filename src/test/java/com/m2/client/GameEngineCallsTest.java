/*
 * Robolectric tests for the calls the engine makes into GameActivity and the events it sends back,
 * read as lines from TestEngine.engineLines. They cover typed text through TextSink and the IME,
 * soft-keyboard editing sessions, the options menu, the embedded WebView, insets and display
 * modes, the device id and links, microphone permission, and saving JPEG screenshots. Each test
 * starts a fresh GameActivity and consumes the startup output first.
 */
package com.m2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.io.File;

/** As chamadas do motor ao GameActivity; o lado do motor pelas linhas que ele imprime. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineCallsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GameActivity game;

    @Before
    public void start() throws Exception {
        game = TestEngine.start().get();
        TestEngine.printed();
    }

    /** O IME: a conexão que ele segura é trocada a cada restartInput. */
    @Implements(InputMethodManager.class)
    public static class Ime extends ShadowInputMethodManager {
        static InputConnection connection;

        @Implementation
        protected void restartInput(View view) {
            connection = view.onCreateInputConnection(new EditorInfo());
        }
    }

    @Test
    @Config(shadows = Ime.class)
    public void typingReachesTheEngineOnce() {
        GameActivity.TextSink sink = TestEngine.find(game.getWindow().getDecorView(), GameActivity.TextSink.class);
        InputConnection connection = sink.onCreateInputConnection(new EditorInfo());
        // Expected trace: "olá" is committed. Composing "ab" and finishing commits it once, and
        // the second finish adds nothing. "cd" is committed before Done sends 13.
        // deleteSurroundingText(1, 1) gives 8 and 46. Only the TAB key-down gives 9. The composing
        // "ef" is committed before the Enter key sends 13.
        connection.commitText("olá", 1);
        connection.setComposingText("ab", 1);
        connection.finishComposingText();
        connection.finishComposingText();
        connection.setComposingText("cd", 1);
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        connection.deleteSurroundingText(1, 1);
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
        connection.setComposingText("ef", 1);
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("nativeCommitText olá\nnativeCommitText ab\nnativeCommitText cd\nnativeKeyDown 13\n"
                + "nativeKeyDown 8\nnativeKeyDown 46\nnativeKeyDown 9\nnativeCommitText ef\nnativeKeyDown 13\n",
                TestEngine.engineLines());

        // hideKeyboard drops the composing "gh", and the old connection then delivers nothing. A
        // connection made before resetKeyboardInput is likewise expected to go dead.
        connection.setComposingText("gh", 1);
        game.hideKeyboard();
        connection.finishComposingText();
        connection.commitText("ij", 1);
        InputConnection newer = sink.onCreateInputConnection(new EditorInfo());
        newer.setComposingText("kl", 1);
        game.resetKeyboardInput();
        newer.finishComposingText();
        assertEquals("", TestEngine.engineLines());

        game.hideKeyboard();
        // Hiding and then showing calls restartInput, and only that new connection reaches the
        // engine.
        game.showKeyboard();
        Ime.connection.commitText("mn", 1);
        assertEquals("nativeCommitText mn\n", TestEngine.engineLines());
    }

    @Test
    public void softKeyboardSessionReportsInCodePoints() {
        // This starts soft-keyboard session 7 with "ab", puts the cursor at the end, and sends
        // nothing back.
        game.softKeyboardBegin(7, "ab", GameActivity.SK_TEXT, 0, false);
        GameActivity.SoftEditor editor = TestEngine.find(game.getWindow().getDecorView(), GameActivity.SoftEditor.class);
        assertEquals("ab", editor.getText().toString());
        assertEquals(2, editor.getSelectionStart());
        assertEquals("", TestEngine.engineLines());

        editor.setText("");
        // "a😀b" is three code points but four UTF-16 chars, and the reported 3 counts code points.
        // endsWith is used because clearing the text may print lines first.
        editor.onCreateInputConnection(new EditorInfo()).commitText("a😀b", 1);
        String lines = TestEngine.engineLines();
        assertTrue(lines, lines.endsWith("nativeSoftKeyboardText 7 a😀b 3\n"));
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("nativeSoftKeyboardAction 7\n", TestEngine.engineLines());

        // Text and cursor set from the engine update the editor without echoing anything back.
        game.softKeyboardSetText("xyz");
        game.softKeyboardSetCursor(1);
        assertEquals("xyz", editor.getText().toString());
        assertEquals(1, editor.getSelectionStart());
        game.showSoftKeyboard(true);
        assertTrue(editor.isFocused());
        assertEquals("", TestEngine.engineLines());

        // After softKeyboardEnd, edits send nothing and showSoftKeyboard focuses TextSink instead
        // of the editor.
        game.softKeyboardEnd();
        editor.append("q");
        assertEquals("", TestEngine.engineLines());
        game.showSoftKeyboard(true);
        assertTrue(TestEngine.find(game.getWindow().getDecorView(), GameActivity.TextSink.class).isFocused());
    }

    private AlertDialog options(int item) {
        game.showOptionsMenu();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An item of -1 only opens the menu without clicking anything.
        if (item >= 0) {
            shadowOf(dialog).clickOnItem(item);
        }
        return dialog;
    }

    @Test
    public void optionsMenuItemsDoWhatTheySay() {
        options(0);
        assertEquals("nativeMenuAction 1\n", TestEngine.engineLines());

        AlertDialog dialog = options(-1);
        // Opening the menu while it is already showing is expected to keep the same dialog.
        game.showOptionsMenu();
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(game.getString(R.string.options_background_on), shadowOf(dialog).getItems()[1]);
        assertEquals(game.getString(R.string.options_crash_reports_on), shadowOf(dialog).getItems()[2]);
        // Item 1 switches background sessions and item 2 switches crash reports. Their labels then
        // change to the off text.
        shadowOf(dialog).clickOnItem(1);
        assertFalse(game.backgroundEnabled());
        options(2);
        assertFalse(CrashReports.enabled(game));
        assertEquals(game.getString(R.string.options_background_off), shadowOf(options(-1)).getItems()[1]);
        assertEquals(game.getString(R.string.options_crash_reports_off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2]);
        // Items 3 and 4 open the privacy and account deletion links. Item 5 asks for confirmation,
        // and the activity only finishes after the positive click and idling the main looper.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(GameActivity.PRIVACY_URL, shadowOf(game).getNextStartedActivity().getDataString());
        options(4);
        assertEquals(GameActivity.DELETE_ACCOUNT_URL, shadowOf(game).getNextStartedActivity().getDataString());

        options(5);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.options_quit_confirm), shadowOf(confirm).getMessage());
        assertFalse(game.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void webPageShowsMovesHidesAndIsDestroyed() {
        game.webShow("https://game.example/loja", 10, 20, 300, 200);
        WebView web = TestEngine.find(game.getWindow().getDecorView(), WebView.class);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, place.leftMargin);
        assertEquals(20, place.topMargin);
        assertEquals(300, place.width);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://game.example/loja", shadowOf(web).getLastLoadedUrl());

        // A zero or negative width or height is expected to become 1 pixel.
        game.webMove(5, 6, 0, -2);
        place = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(5, place.leftMargin);
        assertEquals(1, place.width);
        assertEquals(1, place.height);

        // Hiding the page makes the view GONE and loads about:blank. Destroying it removes the
        // view, so the next show creates a new WebView.
        game.webHide();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        game.webDestroy();
        assertNull(TestEngine.find(game.getWindow().getDecorView(), WebView.class));
        game.webShow("https://game.example/loja", 0, 0, 10, 10);
        assertNotSame(web, TestEngine.find(game.getWindow().getDecorView(), WebView.class));
    }

    @Test
    public void screenFactsForTheEngine() throws Exception {
        // The insets are dispatched to the TextSink's parent.
        View overlay = (View) TestEngine.find(game.getWindow().getDecorView(), GameActivity.TextSink.class).getParent();
        overlay.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(10, 20, 30, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true)
                .build());
        // Safe insets come from the system bars ignoring visibility, giving left 10 and right 30.
        // The visible 300-pixel IME inset is sent to the engine together with the overlay height.
        assertEquals(10, game.getSafeInsets()[0]);
        assertEquals(30, game.getSafeInsets()[2]);
        assertEquals(300, game.getImeInset());
        assertEquals("nativeSoftKeyboardInsets 300 " + overlay.getHeight() + "\n", TestEngine.engineLines());

        Display display = game.getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        // Three modes are offered: the current one, one at the same size at 89.9 Hz, and one at
        // half size at 120 Hz.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(), current,
                ShadowDisplayManager.ModeBuilder.modeBuilder(current.getModeId() + 1).setWidth(current.getPhysicalWidth())
                        .setHeight(current.getPhysicalHeight()).setRefreshRate(89.9f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(current.getModeId() + 2).setWidth(current.getPhysicalWidth() / 2)
                        .setHeight(current.getPhysicalHeight() / 2).setRefreshRate(120f).build());
        // A request for 90 Hz is expected to pick the full-size 89.9 Hz mode, and the maximum is
        // expected to be 89.9 rather than the half-size 120.
        game.requestRefreshRate(90f);
        assertEquals(current.getModeId() + 1, game.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(89.9f, game.maxRefreshRate(), 0.01f);
    }

    @Test
    public void gameRootDeviceIdAndLinks() {
        assertEquals(new File(app.getExternalFilesDir(null), "game").getAbsolutePath(), game.getGameRoot());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", game.getLoginDeviceId());
        // A null ANDROID_ID is expected to give an empty id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", game.getLoginDeviceId());

        assertTrue(game.openUrl("http://game.example/"));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://game.example/", view.getDataString());
        // A file URL and null are refused, and no activity is started for them.
        assertFalse(game.openUrl("file:///sdcard/x"));
        assertFalse(game.openUrl(null));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void micPermissionAnswerReachesTheEngine() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission already granted, the call returns true and answers the engine at
        // once.
        assertTrue(game.requestMicPermission());
        assertEquals("nativeMicPermission true\n", TestEngine.engineLines());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // When denied, the call asks with REQUEST_MIC and the engine is told only after the
        // permission result comes back.
        game.requestMicPermission();
        assertEquals("", TestEngine.engineLines());
        assertEquals(GameActivity.REQUEST_MIC, shadowOf(game).getLastRequestedPermission().requestCode);
        game.onRequestPermissionsResult(GameActivity.REQUEST_MIC,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("nativeMicPermission false\n", TestEngine.engineLines());
    }

    @Test
    public void screenshotIsSavedAsJpeg() {
        File shot = new File(app.getFilesDir(), "shot.jpg");
        // Six bytes for a 2 by 1 image means 3 bytes per pixel. A path inside a missing directory
        // makes saveJpeg return false.
        assertTrue(game.saveJpeg(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0}, 2, 1, 90, shot.getPath()));
        assertTrue(shot.length() > 0);
        assertFalse(game.saveJpeg(new byte[3], 1, 1, 90, new File(app.getFilesDir(), "no/dir/shot.jpg").getPath()));
    }
}
