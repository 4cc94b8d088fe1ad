/*
 * Supplies views for a list of FileItem entries, each shown as a FileItemView with a thumbnail and
 * a name label. The adapter reads its own items field rather than ArrayAdapter's internal list, so
 * setItems changes what getCount, getItem and getView see. Thumbnails load through Glide with one
 * of two prepared option sets: a cropped and rounded one for thumbnailUri loads, and a plain
 * resized one for file-path and extension loads. When a thumbnailUri load fails, ThumbnailListener
 * posts a ThumbnailRetry that loads the extension icon into the same view.
 */
package com.veltazo.wheellauncher.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.veltazo.wheellauncher.GlideUtils;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import java.io.File;
import java.util.List;

public class FileAdapter extends ArrayAdapter {

    protected List<FileItem> items = null;
    protected Context context;
    protected File thumbDir;
    protected RequestOptions thumbOptions;
    protected RequestOptions plainThumbOptions;
    protected int textWidthLimit;
    protected Paint textPaint;

    public FileAdapter(Context context, int id, List<FileItem> items) {
        super(context, id, items);
        this.context = context;
        this.items = items;

        // Creates a .fileThumbs folder in app-private storage; mkdir does nothing when the folder
        // already exists.
        this.thumbDir = new File(context.getFilesDir(), ".fileThumbs");
        this.thumbDir.mkdir();

        // override sets both target dimensions to file_album_thumb_size. CenterCrop fills that
        // box, then RoundedCorners rounds the cropped result by file_round_radius.
        this.thumbOptions = new RequestOptions()
                .override(context.getResources().getDimensionPixelSize(R.dimen.file_album_thumb_size))
                .transform(new CenterCrop(),
                        new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.file_round_radius)));

        this.plainThumbOptions = new RequestOptions()
                .override(context.getResources().getDimensionPixelSize(R.dimen.file_album_thumb_size));

        this.textWidthLimit = context.getResources().getDimensionPixelSize(R.dimen.file_thumb_text_width);
    }

    @Override
    public FileItem getItem(int position) {
        // Returns null when no list is set; with a list, an out-of-range position throws from
        // List.get.
        return items != null ? items.get(position) : null;
    }

    /**
     * Sources are tried in order: thumbnailUri, then the file path when hasFileThumb, then the
     * extension when hasAppIcon, else the default drawable. Only the thumbnailUri load gets a
     * listener, which retries with the extension icon.
     */
    protected void loadThumbnail(FileItem fileItem, ImageView imageView) {
        FileItem.IconInfo iconInfo = fileItem.iconInfo;
        if (iconInfo.thumbnailUri != null) {
            GlideUtils.getRequestManager(context.getApplicationContext())
                    .load(iconInfo.thumbnailUri)
                    .apply(thumbOptions)
                    .placeholder(WheelHelper.getDefaultDrawable(context, iconInfo.iconName))
                    .listener(new ThumbnailListener(this, imageView, fileItem))
                    .into(imageView);
        } else if (iconInfo.hasFileThumb) {
            GlideUtils.getRequestManager(context.getApplicationContext())
                    .load(fileItem.filePath)
                    .apply(plainThumbOptions)
                    .placeholder(WheelHelper.getDefaultDrawable(context, iconInfo.iconName))
                    .into(imageView);
        } else if (iconInfo.hasAppIcon) {
            GlideUtils.getRequestManager(context.getApplicationContext())
                    .load(fileItem.extension)
                    .apply(plainThumbOptions)
                    .placeholder(WheelHelper.getDefaultDrawable(context, iconInfo.iconName))
                    .into(imageView);
        } else {
            imageView.setImageDrawable(WheelHelper.getDefaultDrawable(context, iconInfo.iconName));
        }
    }

    class ThumbnailListener implements RequestListener<Drawable> {
        final FileAdapter adapter;
        final ImageView view;
        final FileItem item;

        ThumbnailListener(FileAdapter adapter, ImageView view,
                          FileItem item) {
            this.adapter = adapter;
            this.view = view;
            this.item = item;
        }

        // On a failed thumbnail load, fall back to the item's extension icon
        @Override
        public boolean onLoadFailed(GlideException e, Object o,
                         Target<Drawable> target, boolean b) {
            // Posting to the view defers the new load until Glide has finished handling this
            // failure, and runs it on the view's thread. Returning false lets Glide continue its
            // normal failure handling for the target.
            view.post(new ThumbnailRetry(this));
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable drawable, Object o,
                         Target<Drawable> target, DataSource dataSource, boolean b) {
            return false;
        }

        class ThumbnailRetry implements Runnable {
            final ThumbnailListener listener;

            ThumbnailRetry(ThumbnailListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // Reuses the outer adapter's plainThumbOptions, so the fallback icon is resized
                // but neither cropped nor rounded.
                GlideUtils.getRequestManager(adapter.context.getApplicationContext())
                        .load(item.extension)
                        .apply(plainThumbOptions)
                        .placeholder(WheelHelper.getDefaultDrawable(adapter.context, item.iconInfo.iconName))
                        .into(view);
            }
        }
    }

    /**
     * Swaps only this field; the list given to the superclass is left unchanged, and no change
     * notification is sent.
     */
    public void setItems(List<FileItem> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final FileItemView view;
        if(convertView == null) {
            view = new FileItemView(context);
        } else {
            view = (FileItemView)convertView;
        }

        final FileItem item = items.get(position);
        loadThumbnail(item, view.iconView);
        // Selection drives TextView marquee scrolling when the label is set to marquee. Clearing
        // it here resets any scrolling left over from a recycled view, and selecting it again 3000
        // ms later starts it for the new name.
        view.nameView.setSelected(false);
        view.nameView.setText(item.displayName);
        view.nameView.setTextColor(WheelData.getInstance(context).wheelTextColor);

        // Each call creates a new Handler on the calling thread's looper. The delayed task is not
        // cancelled if the view is recycled before it runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                view.nameView.setSelected(true);
            }
        }, 3000);

        // The paint is copied once from the first label and reused for every measurement
        // afterward.
        if (textPaint == null)
            textPaint = new Paint(view.nameView.getPaint());
        // Short names are centered and long ones start-aligned. With textWidthLimit at 120 px, a
        // name measuring 119.3 px rounds up to 120 and is centered, while one measuring 120.1 px
        // rounds up to 121 and aligns to start.
        if ((int) Math.ceil(textPaint.measureText(item.displayName)) <= textWidthLimit)
            view.nameView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        else
            view.nameView.setGravity(Gravity.START);

        return view;
    }
}
