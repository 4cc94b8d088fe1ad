/*
 * Shows a full-screen translucent tip over other apps and stops itself on the first touch or when
 * the tip view reports dismissal. onCreate inflates dialog_overlay into an OverlayTipView and adds
 * it to the WindowManager. onStartCommand then sets the title, and in one case the icon, from the
 * integer extra window. onDestroy removes the view.
 */
package com.veltazo.wheellauncher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.veltazo.wheellauncher.view.OverlayTipView;
import com.veltazo.wheellauncherfull.R;

public class OverlayService extends Service {
    OverlayTipView tipView;
    private int window;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        this.tipView = new OverlayTipView(getBaseContext());
        // The theme wrapper applies AppTheme to the inflated layout, which the service context
        // alone does not carry.
        View.inflate(new ContextThemeWrapper(getApplicationContext(), R.style.AppTheme), R.layout.dialog_overlay, this.tipView);
        // From API 26, apps must use TYPE_APPLICATION_OVERLAY for such windows; older versions use
        // TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        try {
            // addView throws when the app lacks permission to draw overlays. The error is only
            // logged, and the service keeps running with an unattached view.
            wm.addView(this.tipView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.tipView.setCallback(new ServiceListener() {
            @Override
            public void onDismiss() {
                OverlayService.this.stopSelf();
            }
        });
        // Any touch on the overlay ends the service, and onDestroy then removes the view.
        this.tipView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                OverlayService.this.stopSelf();
                return true;
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.tipView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.removeView(this.tipView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or extras the service stops; the view added in onCreate is removed in
        // onDestroy.
        if (intent == null || intent.getExtras() == null) {
            stopSelf();
        } else {
            this.window = intent.getExtras().getInt("window");
            TextView title = this.tipView.findViewById(R.id.textView);
            TextView subtitle = this.tipView.findViewById(R.id.textView3);
            ImageView icon = this.tipView.findViewById(R.id.iv_switch);
            // Each known value picks a guide string, and 6 also swaps the icon to ic_switch_off.
            // Any other value leaves the inflated text unchanged.
            if (this.window == 1) {
                title.setText(getApplicationContext().getResources().getString(R.string.guide_usage));
            } else if (this.window == 4) {
                title.setText(getApplicationContext().getResources().getString(R.string.guide_volume));
            } else if (this.window == 2) {
                title.setText(getApplicationContext().getResources().getString(R.string.guide_notifications));
            } else if (this.window == 5) {
                title.setText(getApplicationContext().getResources().getString(R.string.guide_accessibility));
            } else if (this.window == 6) {
                title.setText(getApplicationContext().getResources().getString(R.string.guide_doze));
                icon.setImageResource(R.drawable.ic_switch_off);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
