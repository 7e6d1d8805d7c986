/*
 * Builds the patcher screen as a view tree in code: a black FrameLayout with two stacked
 * ImageViews that cross-fade through the background drawables, two gradient scrims, a top-left
 * header row, and a bottom column with the tip line, status and percent, a custom bar, a detail
 * line with the version, and two buttons. build must run before setStatus or showButtons, since it
 * creates the views those methods change. The background and tip changes are Runnables that repost
 * themselves on a main-looper Handler, and stop clears every pending callback of that handler. The
 * starting background is saved in shared preferences, so each build begins one image further
 * along.
 */
package com.m2.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The patcher screen: a cross-fading background slideshow, the gold progress bar, gold-bordered
 * buttons, the cycling tip line and the icon + logo top row, all built programmatically in {@code dp}.
 */
final class PatchScreen {

    /**
     * Array order is the slideshow order; its length drives every wrap-around of backgroundIndex.
     */
    private static final int[] BACKGROUNDS = {
            R.drawable.patch_bg_0,
            R.drawable.patch_bg_1,
            R.drawable.patch_bg_2,
            R.drawable.patch_bg_3,
            R.drawable.patch_bg_4,
            R.drawable.patch_bg_5,
            R.drawable.patch_bg_6,
    };
    /**
     * The zoom lasts BACKGROUND_MS + FADE_MS, so an image keeps growing through the fade that
     * replaces it.
     */
    private static final long BACKGROUND_MS = 9_000L;
    private static final long FADE_MS = 1_200L;
    private static final long TIP_MS = 7_000L;

    static final int GOLD = 0xFFE8C06A; // bright gold
    static final int GOLD_DARK = 0xFFA87A2C; // burnished gold
    static final int GOLD_LINE = 0xFF96763C; // dim gold — borders

    private final Activity activity;
    /**
     * Every post through this handler runs on the UI thread, where the views may be touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The two views take turns; backgroundFront indexes the one currently shown.
     */
    private final ImageView[] backgrounds = new ImageView[2];
    private int backgroundFront;
    private int backgroundIndex;
    /**
     * tipIndex only grows and is reduced modulo the tip count where it is used.
     */
    private int tipIndex;

    private TextView tip;
    private TextView status;
    private TextView percent;
    private GoldBar progress;
    private TextView detail;
    private Button primary;
    private Button secondary;

    PatchScreen(Activity activity) {
        this.activity = activity;
    }

    /**
     * The cast truncates; e.g. 1.5 dp at density 1.5 gives 2.25 px, hence 2.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    View build() {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        SharedPreferences prefs = activity.getSharedPreferences("patcher", Activity.MODE_PRIVATE);
        // The default -1 makes the first launch show image 0; a stored 6 with seven images wraps
        // to 0.
        backgroundIndex = Math.floorMod(prefs.getInt("background", -1) + 1, BACKGROUNDS.length);
        prefs.edit().putInt("background", backgroundIndex).apply();

        for (int i = 0; i < backgrounds.length; i++) {
            ImageView background = new ImageView(activity);
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Only the first view starts visible; the second waits at alpha 0 for the first
            // cross-fade.
            background.setAlpha(i == 0 ? 1f : 0f);
            root.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            backgrounds[i] = background;
        }
        backgrounds[0].setImageResource(BACKGROUNDS[backgroundIndex]);
        zoom(backgrounds[0]);

        View top = new View(activity);
        // Clear in the upper half and darkening downward, so the bottom text stays readable over
        // any image.
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x00000000, 0xC8060404, 0xF0060404}));
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View side = new View(activity);
        // Darkens the left edge behind the header and text, fading out toward the centre.
        side.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x99060404, 0x00000000, 0x00000000}));
        root.addView(side, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.arena2_logo_patch);
        icon.setAdjustViewBounds(true);
        icon.setContentDescription(activity.getString(R.string.app_name));
        // adjustViewBounds with a fixed 78 dp height lets the width follow the image's aspect
        // ratio.
        header.addView(icon, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(78)));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.patch_title);
        logo.setAdjustViewBounds(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(70));
        logoParams.leftMargin = dp(14);
        header.addView(logo, logoParams);
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        headerParams.setMargins(dp(28), dp(20), dp(28), 0);
        root.addView(header, headerParams);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        // Fixing the tip at exactly two lines keeps the rows below from shifting when the tip text
        // changes length.
        tip = text(15, 0xEBE8CD96, Typeface.ITALIC);
        tip.setPadding(0, 0, 0, dp(8));
        tip.setMinLines(2);
        tip.setMaxLines(2);
        tip.setEllipsize(TextUtils.TruncateAt.END);
        tip.setGravity(Gravity.START | Gravity.BOTTOM);
        column.addView(tip);

        LinearLayout progressRow = new LinearLayout(activity);
        progressRow.setGravity(Gravity.BOTTOM);
        status = text(20, Color.WHITE, Typeface.BOLD);
        // Zero width with weight 1 gives status all the leftover space and pushes percent to the
        // right edge.
        progressRow.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        percent = text(20, GOLD, Typeface.BOLD);
        progressRow.addView(percent);
        column.addView(progressRow);

        progress = new GoldBar(activity);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(12));
        barParams.setMargins(0, dp(8), 0, dp(8));
        column.addView(progress, barParams);

        LinearLayout metaRow = new LinearLayout(activity);
        detail = text(14, 0xFFC8C3B9, Typeface.NORMAL);
        detail.setSingleLine(true);
        metaRow.addView(detail, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView brand = text(12, 0xFF96918A, Typeface.NORMAL);
        brand.setText("v" + BuildConfig.VERSION_NAME);
        metaRow.addView(brand);
        column.addView(metaRow);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.END);
        actions.setBaselineAligned(false);
        primary = goldButton(true);
        secondary = goldButton(false);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46));
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46));
        secondaryParams.leftMargin = dp(12);
        actions.addView(primary, primaryParams);
        actions.addView(secondary, secondaryParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionsParams.topMargin = dp(10);
        column.addView(actions, actionsParams);

        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.BOTTOM);
        columnParams.setMargins(dp(64), 0, dp(64), dp(18));
        root.addView(column, columnParams);

        // Both buttons start hidden.
        showButtons(null, null, null, null); // nothing clickable until the flow says otherwise

        String[] tips = activity.getResources().getStringArray(R.array.patch_tips);
        // Tips start at the same offset as the background; the empty check avoids floorMod by
        // zero, which would throw.
        tipIndex = tips.length > 0 ? Math.floorMod(backgroundIndex, tips.length) : 0;
        // showNextTip reposts itself, starting the seven-second tip cycle.
        showNextTip();
        ui.postDelayed(nextBackground, BACKGROUND_MS);
        return root;
    }

    void stop() {
        // Removes both pending Runnables; animators already running are left to finish.
        ui.removeCallbacksAndMessages(null);
    }

    /** A negative total means indeterminate; a zero total hides the bar. */
    void setStatus(String statusText, String detailText, long current, long total) {
        status.setText(statusText);
        detail.setText(detailText == null ? "" : detailText);
        if (total < 0) {
            progress.setVisibility(View.VISIBLE);
            // A later determinate call goes through setPart, which clears this flag again.
            progress.setIndeterminate(true);
            percent.setText("");
        } else if (total == 0) {
            // INVISIBLE keeps the bar's space, so the layout does not jump when it returns.
            progress.setVisibility(View.INVISIBLE);
            percent.setText("");
        } else {
            // e.g. current 333 of total 1000 gives 333 permille, a bar at 0.333 and "33%"; a
            // current above total is capped at 1000, so 100%.
            int permille = (int) Math.min(1000L, current * 1000L / total);
            progress.setVisibility(View.VISIBLE);
            progress.setPart(permille / 1000f);
            percent.setText(permille / 10 + "%");
        }
    }

    /**
     * A null label hides that button; each click hides both buttons before running its action, so
     * a second tap cannot fire twice and the action is free to show new buttons.
     */
    void showButtons(String primaryLabel, Runnable primaryAction, String secondaryLabel, Runnable secondaryAction) {
        primary.setVisibility(primaryLabel == null ? View.GONE : View.VISIBLE);
        secondary.setVisibility(secondaryLabel == null ? View.GONE : View.VISIBLE);
        if (primaryLabel != null) {
            primary.setText(primaryLabel);
            primary.setOnClickListener(view -> {
                showButtons(null, null, null, null);
                primaryAction.run();
            });
        }
        if (secondaryLabel != null) {
            secondary.setText(secondaryLabel);
            secondary.setOnClickListener(view -> {
                showButtons(null, null, null, null);
                secondaryAction.run();
            });
        }
    }

    private TextView text(float sp, int color, int style) {
        TextView view = new TextView(activity);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        // The soft dark shadow keeps the text readable over bright background images.
        view.setShadowLayer(dp(3), 0, dp(1), 0xCC000000);
        return view;
    }

    private Button goldButton(boolean solid) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(solid ? 0xFF1E1408 : 0xFFEBDCBE);
        // Removing the state list animator drops the default press elevation, so only the drawable
        // change shows a press.
        button.setStateListAnimator(null);
        button.setPadding(dp(18), 0, dp(18), 0);
        button.setSingleLine(true);
        // Both the TextView and the View minimum are set so either measurement path keeps the 170
        // dp floor.
        button.setMinWidth(dp(170));
        button.setMinimumWidth(dp(170));

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable picks the first matching state, so pressed must come before the empty
        // set, which matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, buttonShape(solid, true));
        states.addState(new int[]{}, buttonShape(solid, false));
        button.setBackground(states);
        return button;
    }

    /**
     * Solid buttons get a gold vertical gradient that darkens when pressed; outlined ones get a
     * translucent dark fill; both share the rounded corners and a stroke.
     */
    private GradientDrawable buttonShape(boolean solid, boolean pressed) {
        GradientDrawable shape;
        if (solid) {
            shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    pressed ? new int[]{GOLD_DARK, 0xFF7E5A1E} : new int[]{GOLD, GOLD_DARK});
        } else {
            shape = new GradientDrawable();
            shape.setColor(pressed ? 0xE62A2018 : 0xCC0A0808);
        }
        shape.setCornerRadius(dp(10));
        shape.setStroke(dp(1.5f), solid ? 0xFFFFE8AA : 0xFFC8A05A);
        return shape;
    }

    /**
     * One stored Runnable instance is reposted each cycle, rather than a new lambda each time.
     */
    private final Runnable nextBackground = this::showNextBackground;

    private void showNextBackground() {
        // Ending here also ends the chain, since nothing reposts.
        if (activity.isFinishing()) {
            return;
        }
        backgroundIndex = (backgroundIndex + 1) % BACKGROUNDS.length;
        // 1 - backgroundFront always names the hidden view of the pair.
        ImageView incoming = backgrounds[1 - backgroundFront];
        ImageView outgoing = backgrounds[backgroundFront];
        incoming.setImageResource(BACKGROUNDS[backgroundIndex]);
        // The previous zoom left this view at 1.06, so it is reset before fading in.
        incoming.setScaleX(1f);
        incoming.setScaleY(1f);
        ObjectAnimator.ofFloat(incoming, View.ALPHA, 0f, 1f).setDuration(FADE_MS).start();
        ObjectAnimator out = ObjectAnimator.ofFloat(outgoing, View.ALPHA, 1f, 0f).setDuration(FADE_MS);
        out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the faded view drops its image until it is reused for the next
                // cross-fade.
                outgoing.setImageDrawable(null);
            }
        });
        out.start();
        zoom(incoming);
        // The swap comes after both animations are started, so the incoming view becomes the front
        // for the next change.
        backgroundFront = 1 - backgroundFront;
        ui.postDelayed(nextBackground, BACKGROUND_MS);
    }

    private void zoom(ImageView view) {
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        // 9 000 + 1 200 = 10 200 ms of linear growth from 1 to 1.06.
        scale.setDuration(BACKGROUND_MS + FADE_MS);
        scale.setInterpolator(new LinearInterpolator());
        scale.start();
    }

    private final Runnable nextTip = this::showNextTip;

    private void showNextTip() {
        String[] tips = activity.getResources().getStringArray(R.array.patch_tips);
        if (tips.length == 0 || activity.isFinishing()) {
            return;
        }
        // e.g. with five tips and tipIndex 7, tip 2 is shown and tipIndex becomes 8.
        String next = tips[tipIndex++ % tips.length];
        // The text is swapped only once the fade-out ends, then faded back in: 250 ms each way.
        tip.animate().alpha(0f).setDuration(250).withEndAction(() -> {
            tip.setText(next);
            tip.animate().alpha(1f).setDuration(250).start();
        }).start();
        // Reposted at once, so tips change every 7 s measured from the start of each fade.
        ui.postDelayed(nextTip, TIP_MS);
    }

    /** Gold progress bar: a dark track, a gold gradient fill, a soft glow at the leading edge, a gold
     * border — and a moving segment while indeterminate. */
    private static final class GoldBar extends View {
        /**
         * Time for the indeterminate segment to sweep once across the bar.
         */
        private static final long RUN_MS = 1_600L;
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Fill fraction, kept within 0..1 by setPart.
         */
        private float part;
        private boolean indeterminate;

        GoldBar(Context context) {
            super(context);
            track.setColor(0xAA000000);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(GOLD_LINE);
        }

        void setPart(float value) {
            part = Math.max(0f, Math.min(1f, value));
            indeterminate = false;
            invalidate();
        }

        void setIndeterminate(boolean value) {
            indeterminate = value;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The gradient depends on the height, so it is rebuilt whenever the view is resized.
            fill.setShader(new LinearGradient(0, 0, 0, height,
                    new int[]{GOLD, GOLD_DARK}, null, Shader.TileMode.CLAMP));
            // The border is 12% of the height but never thinner than 1 px; a 24 px bar gets 2.88
            // px.
            border.setStrokeWidth(Math.max(1f, height * 0.12f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Half the height as corner radius gives the track fully rounded ends.
            float radius = height / 2f;
            // The fill sits 22% of the height inside the track on every side.
            float inset = height * 0.22f;
            float span = width - inset * 2f;
            rect.set(0, 0, width, height);
            canvas.drawRoundRect(rect, radius, radius, track);
            canvas.drawRoundRect(rect, radius, radius, border);

            float left = inset;
            float right = inset + part * span;
            if (indeterminate) {
                float window = span * 0.25f;
                float phase = (SystemClock.uptimeMillis() % RUN_MS) / (float) RUN_MS;
                // start runs from -window to span, so the segment slides in from the left and out
                // at the right; e.g. span 400, window 100 and phase 0.5 put it from 150 to 250.
                float start = -window + (span + window) * phase;
                left = inset + Math.max(0f, start);
                right = inset + Math.min(span, start + window);
                // Requests another frame, so the segment keeps moving for as long as the bar is
                // indeterminate.
                postInvalidateOnAnimation();
            }
            // Nothing narrower than a pixel is drawn, e.g. at 0% or while the segment is entering.
            if (right - left < 1f) {
                return;
            }
            float fillRadius = (height - inset * 2f) / 2f;
            rect.set(left, inset, right, height - inset);
            canvas.drawRoundRect(rect, fillRadius, fillRadius, fill);
            if (!indeterminate) {
                // A glow 1.2 times the bar height, centred on the fill's leading edge at
                // mid-height, fading to transparent.
                float r = height * 1.2f;
                glow.setShader(new RadialGradient(right, radius, r,
                        new int[]{0x99FFE196, 0x00FFE196}, null, Shader.TileMode.CLAMP));
                canvas.drawCircle(right, radius, r, glow);
            }
        }
    }
}
