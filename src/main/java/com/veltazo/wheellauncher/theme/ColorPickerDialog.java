/*
 * Shows an HSV color picker dialog made of a vertical hue strip, a saturation/brightness square,
 * and two swatches for the starting color and the color being picked. Every touch on the strip or
 * the square writes into the shared hsv array, moves that control's marker view, and repaints the
 * new-color swatch from getColor(). show() inflates the layout, seeds hsv from the starting color,
 * attaches the touch and button handlers, and makes the window fill the screen. It places the
 * markers only after a layout pass, once views have measured sizes. Accept reports the picked
 * color to the listener, while the cancel button and back both report onCancel.
 */
package com.veltazo.wheellauncher.theme;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veltazo.wheellauncherfull.R;

public class ColorPickerDialog {

    /**
     * The picked color in HSV form: hue in degrees 0 to 360, then saturation and value in 0 to 1.
     * Both touch handlers write it, and getColor and the marker placement read it.
     */
    final float[] hsv = new float[3];
    /**
     * Decor size seen the last time the markers were placed; onGlobalLayout compares against it to
     * skip passes where nothing was resized.
     */
    private int lastWidth;
    private int lastHeight;
    private View rootView;
    private ViewGroup container;
    private Dialog dialog;
    private View hueView;
    private ColorSquare satBriView;
    private ImageView cursor;
    private View oldColorView;
    private View newColorView;
    private ImageView target;
    /**
     * Color.HSVToColor(float[]) always yields full alpha, so the reported color is opaque.
     */
    private int getColor() {
        return Color.HSVToColor(hsv);
    }
    private float getHue() {
        return hsv[0];
    }
    private float getSaturation() {
        return hsv[1];
    }
    private float getValue() {
        return hsv[2];
    }
    private PickerListener listener;
    private LayoutInflater inflater;


    /**
     * When the decor is wider than tall, the window width is set to its height, e.g. 1920x1080
     * gives width 1080. The attributes are applied only when the size changed, and the size is
     * stored afterwards so the next layout pass returns early.
     */
    private void resizeWindow(Window window) {
        int width = window.getDecorView().getWidth();
        int height = window.getDecorView().getHeight();

        if (lastWidth != width || lastHeight != height) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (width > height) {
                params.width = height;
            }
            window.setAttributes(params);
        }

        lastWidth = width;
        lastHeight = height;
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    private void setSaturation(float saturation) {
        hsv[1] = saturation;
    }

    protected void updateHueCursor() {
        // Hue runs from top to bottom, with 360 at the top: on a 400 px strip, hue 90 gives y =
        // 400 - 100 = 300. Hue 0 would land at the bottom edge, so it wraps to the top, which
        // matches the touch handler reading the top as hue 0.
        float y = hueView.getMeasuredHeight() - (getHue() * hueView.getMeasuredHeight() / 360.f);
        if (y == hueView.getMeasuredHeight()) {
            y = 0.f;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        // Margins are measured inside the container's padding, so that padding is subtracted. Half
        // the marker's size is also taken off so the marker is centred on the point.
        layoutParams.leftMargin = (int) (hueView.getLeft() - Math.floor(cursor.getMeasuredWidth() / 2) - container.getPaddingLeft());
        layoutParams.topMargin = (int) (hueView.getTop() + y - Math.floor(cursor.getMeasuredHeight() / 2) - container.getPaddingTop());
        cursor.setLayoutParams(layoutParams);
    }

    protected void updateSatBriCursor() {
        // Saturation grows to the right and value grows upward: s = 0.5 and v = 0.25 on a 200x200
        // square give x = 100 and y = 150.
        float x = getSaturation() * satBriView.getMeasuredWidth();
        float y = (1.f - getValue()) * satBriView.getMeasuredHeight();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
        layoutParams.leftMargin = (int) (satBriView.getLeft() + x - Math.floor(target.getMeasuredWidth() / 2) - container.getPaddingLeft());
        layoutParams.topMargin = (int) (satBriView.getTop() + y - Math.floor(target.getMeasuredHeight() / 2) - container.getPaddingTop());
        target.setLayoutParams(layoutParams);

    }


    private void setValue(float value) {
        hsv[2] = value;
    }


    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * setListener must be called first, because accept, cancel and back all call the listener
     * without a null check.
     */
    public void show(Context androidContext, int originalColor) {
        inflater = (LayoutInflater) androidContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each show builds a new window, which has not been sized or placed yet.
        lastWidth = lastHeight = 0;

        rootView = inflater.inflate(R.layout.dialog_picker, null);
        // colorToHSV ignores alpha, so any transparency in originalColor is lost.
        Color.colorToHSV(originalColor, hsv);

        hueView = rootView.findViewById(R.id.ambilwarna_viewHue);
        satBriView = rootView.findViewById(R.id.ambilwarna_viewSatBri);
        cursor = rootView.findViewById(R.id.ambilwarna_cursor);
        oldColorView = rootView.findViewById(R.id.ambilwarna_warnaLama);
        newColorView = rootView.findViewById(R.id.ambilwarna_warnaBaru);
        target = rootView.findViewById(R.id.ambilwarna_target);
        container = rootView.findViewById(R.id.ambilwarna_viewContainer);

        // warnai untuk pertama kali
        satBriView.setHue(getHue());
        // Both swatches start at the original color; only newColorView follows later touches.
        oldColorView.setBackgroundColor(originalColor);
        newColorView.setBackgroundColor(originalColor);

        // mengatur listener untuk hueView
        hueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on DOWN keeps the rest of the gesture coming to this listener;
                // other actions return false and are not consumed.
                if (event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();
                    if (y < 0.f)
                        y = 0.f;
                    // Clamping just below the bottom keeps the hue slightly above 0 instead of at
                    // 0.
                    if (y > hueView.getMeasuredHeight())
                        y = hueView.getMeasuredHeight() - 0.001f;
                    // On a 400 px strip, y = 100 gives 360 - 0.9 * 100 = 270. y = 0 gives 360,
                    // which wraps to 0 so the hue stays in [0, 360).
                    float hue = 360.f - 360.f / hueView.getMeasuredHeight() * y;
                    if (hue == 360.f)
                        hue = 0.f;
                    setHue(hue);

                    // update view
                    satBriView.setHue(getHue());
                    updateHueCursor();
                    newColorView.setBackgroundColor(getColor());

                    return true;
                }

                return false;
            }
        });

        // mengatur listener untuk satBriView
        satBriView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();

                    // Clamping keeps saturation and value within 0 to 1.
                    if (x < 0.f)
                        x = 0.f;
                    if (x > satBriView.getMeasuredWidth())
                        x = satBriView.getMeasuredWidth();
                    if (y < 0.f)
                        y = 0.f;
                    if (y > satBriView.getMeasuredHeight())
                        y = satBriView.getMeasuredHeight();

                    // On a 300x300 square, x = 150 gives saturation 0.5 and y = 75 gives value 1 -
                    // 0.25 = 0.75.
                    setSaturation(1.f / satBriView.getMeasuredWidth() * x);
                    setValue(1.f - (1.f / satBriView.getMeasuredHeight() * y));

                    // update view
                    updateSatBriCursor();
                    newColorView.setBackgroundColor(getColor());

                    return true;
                }
                return false;
            }
        });

        // create dialog
        dialog = new Dialog(androidContext);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // The window background is made transparent so that only the inflated layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // accept button
        rootView.findViewById(R.id.accept).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onColorSelected(getColor());
                        dialog.dismiss();
                    }
                });

        // cancel button
        rootView.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCancel();
                        dialog.dismiss();
                    }
                });

        // on cancel listener
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Runs when back cancels the dialog, not after accept or cancel.
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });

        // make the dialog window fill the screen
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        final Window window = dialog.getWindow();
        // The current attributes are copied first, so only width and height change.
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        // Keeps the soft keyboard hidden while the picker is open.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // mengatur ulang cursor ketika selesai mengatur ulang layout
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Cursor placement needs measured sizes and positions, which exist only
                        // after layout. It reruns only when the window size changed: placing a
                        // cursor sets layout params, which asks for another layout pass, so
                        // running on every pass would never let layout settle.
                        if (window.getDecorView().getWidth() == lastWidth && window.getDecorView().getHeight() == lastHeight) {
                            return;
                        }
                        updateHueCursor();
                        updateSatBriCursor();
                        // Runs after the markers are placed; the size it records makes the next
                        // pass return early until the window changes size again.
                        resizeWindow(window);
                    }
                });

        dialog.show();
    }
}
