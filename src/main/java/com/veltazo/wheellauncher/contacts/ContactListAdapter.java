/*
 * Adapter for the wheel's contact list, optionally led by a quick-search entry. allItems holds the
 * full list and items the shown one; applyFilter narrows items to contacts with a name word
 * starting with the filter, and setItems replaces both. getView draws the search icon, the
 * contact's photo, or a coloured background file under the contact's initial, each loaded through
 * Glide as a circle.
 */
package com.veltazo.wheellauncher.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.veltazo.wheellauncher.GlideUtils;
import com.veltazo.wheellauncher.contacts.model.Contact;
import com.veltazo.wheellauncher.wrapper.WheelAppAdapter;
import com.veltazo.wheellauncherfull.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactListAdapter extends WheelAppAdapter<Contact> {

    /**
     * Circle crop with the fallback icon while loading and on error; the memory cache is skipped
     * and results are kept on disk.
     */
    private final RequestOptions imageOptions;
    private final Drawable fallbackIcon;
    private final File thumbsDir;
    private final File otherDir;
    private final File contactBgDir;
    private Context context;
    private boolean showSearch;
    private List<Contact> allItems;
    private String filterText = "";

    public ContactListAdapter(Context context, int resource, List<Contact> items, boolean showSearch) {
        super(context, resource, items);

        this.context = context;
        this.showSearch = showSearch;
        this.allItems = items;
        // A fresh list, so clearing items never empties allItems, which is the caller's list.
        this.items = new ArrayList<>();
        if (showSearch) {
            // The search entry is a Contact whose id is "___search_", which getView checks at
            // position 0.
            this.items.add(new Contact("___search_", context.getString(R.string.item_quick_search), null));
        }
        this.items.addAll(items);

        thumbsDir = new File(context.getFilesDir(), ".thumbs");
        thumbsDir.mkdir();

        otherDir = new File(context.getFilesDir(), ".other");
        otherDir.mkdirs();
        contactBgDir = new File(context.getFilesDir(), ".contactBg");
        contactBgDir.mkdirs();

        fallbackIcon = ContextCompat.getDrawable(context, R.drawable.ic_contact_bg);

        imageOptions = RequestOptions.circleCropTransform()
                .placeholder(fallbackIcon)
                .error(fallbackIcon)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

    }

    /**
     * Clears only Universal Image Loader's memory cache; the Glide loads here already skip the
     * memory cache.
     */
    public void clearImageCache() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public Contact getItem(int position) {

        return this.items == null || (position >= getCount()) ? null : this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItemView itemView = (ContactItemView) convertView;
        if (convertView == null) {
            itemView = new ContactItemView(this.context, 0);
        }

        // Cancels any load left from the item this view showed before.
        if (itemView.loadTask != null) {
            itemView.loadTask.cancel(true);
        }

        Contact contact = this.items.get(position);

        // The search entry is recognised only at index 0, where the constructor and setItems place
        // it.
        if (position == 0 && contact.id.equals("___search_")) {
            String icon_path = otherDir.getPath() + "/" + "ic_quick_app.png";

            GlideUtils.getRequestManager(this.context.getApplicationContext())
                    .load(icon_path)
                    .apply(imageOptions)
                    .into(itemView.iconView);
            itemView.letterView.setVisibility(View.GONE);
        } else {

            if (contact.photoUri != null) {

                GlideUtils.getRequestManager(this.context.getApplicationContext())
                        .load(contact.photoUri)
                        .apply(imageOptions)
                        .into(itemView.iconView);
                itemView.letterView.setVisibility(View.GONE);

            } else {
                itemView.letterView.setVisibility(View.VISIBLE);
                // Shows the first character of the name in upper case, e.g. "anna" shows A.
                itemView.letterView.setText(String.valueOf(contact.name.charAt(0)).toUpperCase());

                // The background file is chosen by the contact's colour value, e.g. color 3 gives
                // contact_bg_3.png in .contactBg.
                String icon_path = "contact_bg_" + contact.color + ".png";
                File file = new File(contactBgDir.getPath() + "/" + icon_path);

                // The signature key joins the path with lastModified, so it changes whenever
                // the file is rewritten. lastModified is 0 for a missing file.
                GlideUtils.getRequestManager(this.context.getApplicationContext())
                        .load(contactBgDir.getPath() + "/" + icon_path)
                        .signature(new ObjectKey(file.getPath() + file.lastModified()))
                        .apply(imageOptions)
                        .into(itemView.iconView);
            }
        }

        itemView.nameView.setText(this.items.get(position).name);

        return itemView;
    }

    /**
     * Splits the lower-cased name into runs of word characters and keeps the contact if any run
     * starts with the lower-cased filter: "Anna-Maria Lee" gives anna, maria, lee, so "ma" matches
     * but "ria" does not. A filter holding a space or other non-word character matches no contact.
     * A null constraint changes nothing, and an empty one restores the full list.
     */
    public void applyFilter(CharSequence constraint) {
        if (constraint == null) {
            return;
        }
        filterText = String.valueOf(constraint);

        if (constraint.length() == 0) {
            setItems(allItems);
            this.notifyDataSetChanged();
        } else {
            ArrayList<Contact> filtered = new ArrayList<>();

            for (Contact info : allItems) {
                Pattern pattern = Pattern.compile("\\w+");
                Matcher matcher = pattern.matcher(info.name.toLowerCase());

                while (matcher.find()) {
                    if (matcher.group().startsWith(filterText.toLowerCase())) {
                        filtered.add(info);
                        break;
                    }
                }
            }

            // Unlike the empty-filter branch, this one leaves out the search entry.
            items.clear();
            items.addAll(filtered);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds items from the given list, search entry first when enabled, and keeps that list as
     * allItems for later filtering. The argument must not be the items list itself, since clearing
     * it would empty it before it is copied back.
     */
    public void setItems(List<Contact> items) {
        allItems = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.clear();
        if (showSearch) {
            this.items.add(0, new Contact("___search_", context.getString(R.string.item_quick_search), null));
        }
        this.items.addAll(items);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
