/*
 * Hides the status and navigation bars of a window so that a swipe only shows them for a moment.
 * On Android 11 and up it uses the window's insets controller; below that it uses the older system
 * UI visibility flags.
 */
package com.m2.client;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Tela cheia imersiva: as barras do sistema ficam escondidas e um
 * deslize só as mostra por um instante.
 */
final class Immersive {

    private Immersive() {}

    static void apply(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            // When the window has no insets controller, nothing is hidden and the call does
            // nothing.
            if (controller == null) {
                return;
            }
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // The LAYOUT_ flags let the content draw where the bars were. LAYOUT_STABLE keeps the
            // insets the views see steady while the bars hide and show again.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
