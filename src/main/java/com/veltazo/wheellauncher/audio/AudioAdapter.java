/*
 * Supplies the icon-only views for the audio page of the wheel, one per AudioItem in the shared
 * list. getView reuses or creates an AudioItemView, hides its badges and calls loadIcon. loadIcon
 * picks a drawable name from the item's action and the static MediaSessionController.isPaused
 * flag. The icon is looked up as a PNG in the custom folder, then in the default folder, then as a
 * bundled vector drawable layered on a toggle background. The view for position 2 is kept so that
 * refreshPlayPauseIcon can redraw only that icon when playback state changes.
 */
package com.veltazo.wheellauncher.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.helpers.IconRenderer;
import com.veltazo.wheellauncher.wrapper.WheelAppAdapter;
import com.veltazo.wheellauncher.wrapper.WrapperAdapter;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.List;

public class AudioAdapter extends WrapperAdapter {

    /**
     * The same list instance that is passed to the superclass. getCount and getItem accept null
     * here and then report no items.
     */
    private List<AudioItem> items = null;
    private Context context;
    /**
     * Last view handed out for position 2. It holds the play/pause button because buildItems
     * places action 1 at index 2.
     */
    private AudioItemView playPauseView;
    private final File customAudioDir;
    private final File defaultAudioDir;

    public AudioAdapter(Context context, int resourceId, List<AudioItem> items) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;

        // Both icon folders are created under the app's files directory. A missing PNG in either
        // one only makes the load fail and fall through to the next source.
        customAudioDir = new File(context.getFilesDir(), ".audioCustom");
        customAudioDir.mkdirs();
        defaultAudioDir = new File(context.getFilesDir(), ".audio");
        defaultAudioDir.mkdir();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        // Positions at or past the end return null instead of throwing. For example, with five
        // items, position 5 gives null.
        return items != null && (position < getCount()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids stay stable only while the list order does not
        // change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioItemView view;
        if (convertView == null) {
            view = new AudioItemView(context);
        } else {
            // Reused views are cast straight to AudioItemView, since this adapter only ever
            // creates that type.
            view = (AudioItemView) convertView;
        }

        if (position == 2) {
            // Track the Play/Pause view so the icon can be refreshed on state change
            playPauseView = view;
        }

        // Audio controls show no counts or dots, so both badges are hidden. The null check skips
        // views that have no badge view set.
        if (view.countBadge != null) {
            view.countBadge.setVisibility(View.GONE);
            view.dotBadge.setVisibility(View.GONE);
        }

        // Icons are always requested from the custom folder first, and loadIcon walks the
        // fallbacks itself.
        loadIcon(customAudioDir, items.get(position).action, view.iconView);

        return view;
    }

    /**
     * Reloads the play/pause icon; called from MediaSessionController when
     * the play/pause state changes.
     */
    public void refreshPlayPauseIcon() {
        // There is nothing to redraw until the list exists and getView has produced the position-2
        // view. Index 2 is read directly, which matches the order built by buildItems.
        if (items == null || playPauseView == null) return;
        loadIcon(customAudioDir, items.get(2).action, playPauseView.iconView);
    }

    /**
     * Loads the icon for the action from the given folder, falling back to the
     * default folder and then to the bundled drawable.
     */
    private void loadIcon(File iconDir, int action, ImageView iconView) {
        String drawableName;
        // The loader and WheelAppAdapter.iconOptions are the same ones used for app icons.
        ImageLoader imageLoader = WheelAppAdapter.initImageLoader(context);

        switch (action) {
            case 1:
                // Shows pause while playing and play while paused, so the button offers the
                // opposite of the current state.
                if (!MediaSessionController.isPaused) {
                    drawableName = "ic_audio_pause";
                } else {
                    drawableName = "ic_audio_play";
                }
                break;
            case 2:
                drawableName = "ic_audio_next";
                break;
            case 0:
                drawableName = "ic_audio_previous";
                break;
            case 3:
                drawableName = "ic_audio_stop";
                break;
            case 4:
                drawableName = "ic_audio_volume_up";
                break;
            case 5:
                drawableName = "ic_audio_volume_down";
                break;
            // Unknown action codes fall back to the play icon.
            default:
                drawableName = "ic_audio_play";
                break;
        }

        // For example, action 2 with the custom folder requests
        // <filesDir>/.audioCustom/ic_audio_next.png as a file URI.
        imageLoader.displayImage("file://" + iconDir.getPath() + "/" + drawableName + ".png", iconView, WheelAppAdapter.iconOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failure in the custom folder retries once in the default folder. A failure
                // there ends at the bundled drawable, so the recursion goes at most two levels
                // deep.
                if (iconDir.equals(customAudioDir)) {
                    loadIcon(defaultAudioDir, action, iconView);
                } else {
                    // The bundled vector is resolved by the same name through getIdentifier.
                    // IconRenderer then layers it over ic_toggle_bg.
                    VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName()), null);
                    Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.ic_toggle_bg);
                    Drawable finalDrawable = IconRenderer.createLayeredInsetIcon(context, drawable, backgroundDrawable);
                    iconView.setImageDrawable(finalDrawable);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

}
