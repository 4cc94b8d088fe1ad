/*
 * Keeps the activity in immersive fullscreen. The hide-navigation and fullscreen system UI flags
 * are applied again on every resume and every window focus change, because showing the system bars
 * clears those flags.
 */
package com.veltazo.wheellauncher.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseFullscreenActivity extends AppCompatActivity {

    /**
     * Below KitKat nothing is applied. The flag set hides both the status bar and the navigation
     * bar, while the layout stays stable as if the bars were still shown.
     */
    @SuppressLint("NewApi")
    private void applyFullscreenFlags() {
        // Flag Fullscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    protected void refreshFullscreen() {
        applyFullscreenFlags();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        refreshFullscreen();
    }
}
