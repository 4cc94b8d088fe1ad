/*
 * Shows the drawables of one icon pack in a searchable grid and reports the one tapped. onCreate
 * reads the pack name from the activity intent. onCreateView builds the grid and starts
 * PackLoadTask, which resolves the pack's Resources and drawable names in the background and hands
 * them to onPackLoaded on the UI thread. From then on, allIcons holds the full sorted list and
 * shownIcons the filtered subset the adapter reads. applyFilter rebuilds shownIcons on every edit
 * and once after loading, so text typed while loading still takes effect.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.veltazo.wheellauncher.icons.IconLoader;
import com.veltazo.wheellauncher.icons.IconPackLoader;
import com.veltazo.wheellauncherfull.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Grid of every drawable of the icon pack named by the activity extra "packageName" (the names of
 * its appfilter and drawable lists), with a search field that filters by name. A tap reports the
 * pack's Resources, the pack's package name and the drawable name to the listener.
 */
public class IconBrowserFragment extends Fragment {

    /**
     * Receives the pick. resourceName is a drawable name inside iconPackageName.
     */
    public interface IconSelectedListener {
        /**
         * Called on the UI thread from a grid tap, and only after the pack's Resources have been
         * loaded.
         */
        void onIconSelected(Resources resources, String iconPackageName, String resourceName);
    }

    /**
     * Optional. While it is null, a tap still highlights the icon but reports nothing.
     */
    private IconSelectedListener iconSelectedListener;
    private String packageName;
    /**
     * Stays null until PackLoadTask resolves the pack. If the package cannot be found it stays
     * null, and taps report nothing.
     */
    private Resources packResources;
    /**
     * Icons found in the pack, in name order. Each entry holds the name and its resource id.
     */
    private final List<PackIcon> allIcons = new ArrayList<>();
    /**
     * The entries of allIcons that match query, in the same order. Adapter positions index this
     * list.
     */
    private final List<PackIcon> shownIcons = new ArrayList<>();
    /**
     * Kept in normalised form: trimmed, lowercase, with spaces as underscores. onPackLoaded passes
     * it back through applyFilter, where normalising it again leaves it unchanged.
     */
    private String query = "";
    /**
     * The name of the last tapped icon. onBindViewHolder compares it by name, so the highlight
     * survives filtering and reloading.
     */
    private String selectedName;
    private PackIconAdapter iconAdapter;
    private TextView emptyView;
    private View progressView;

    /**
     * Pairs a drawable name with its id in the pack's Resources. The id is what builds the
     * android.resource Uri the grid loads.
     */
    static class PackIcon {
        final String name;
        final int resId;

        PackIcon(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }
    }

    public void setIconSelectedListener(IconSelectedListener listener) {
        this.iconSelectedListener = listener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getActivity().getIntent().getExtras();
        // A missing extra leaves packageName null, and PackLoadTask then returns an empty list.
        packageName = extras != null ? extras.getString("packageName") : null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_icon_browser, viewGroup, false);
        view.setBackgroundColor(0xFF2F2F2F);
        emptyView = view.findViewById(R.id.empty_icons);
        progressView = view.findViewById(R.id.progress_icons);
        RecyclerView recycler = view.findViewById(R.id.recycler_icons);
        // About 72dp per column, at least 3.
        float density = getResources().getDisplayMetrics().density;
        // Example: a screen 1080 pixels wide at density 3 gives 1080 / 216 = 5 columns. At density
        // 2.75 it gives 1080 / 198 = 5.45, which is truncated to 5.
        int columns = Math.max(3, (int) (getResources().getDisplayMetrics().widthPixels / (72 * density)));
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        iconAdapter = new PackIconAdapter();
        recycler.setAdapter(iconAdapter);

        EditText search = view.findViewById(R.id.search_icons);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit. Before the pack has loaded it filters an empty allIcons,
                // which in effect only records the query.
                applyFilter(s.toString());
            }
        });

        // The task holds the application context and only a weak reference to the fragment, so it
        // keeps neither the activity nor the fragment alive while it runs.
        new PackLoadTask(this, getActivity().getApplicationContext()).execute(packageName);
        return view;
    }

    /**
     * Matches names containing the query, ignoring case; spaces in the query match the
     * underscores of drawable names ("google play" finds "google_play_store").
     */
    private void applyFilter(String text) {
        // Example: "  Google Play " becomes "google_play".
        query = text.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        shownIcons.clear();
        for (PackIcon icon : allIcons) {
            if (query.isEmpty() || icon.name.toLowerCase(Locale.ROOT).contains(query)) {
                shownIcons.add(icon);
            }
        }
        iconAdapter.notifyDataSetChanged();
        // While the progress view is up, the empty text is left alone, so it never flashes before
        // loading ends. onPackLoaded hides the progress view before it reapplies the filter.
        if (progressView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(shownIcons.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    final void onPackLoaded(Resources resources, List<PackIcon> icons) {
        // The fragment may have been detached, or lost its view, while the task ran. The result is
        // then dropped instead of touching views that no longer exist.
        if (getActivity() == null || getView() == null) {
            return;
        }
        packResources = resources;
        allIcons.clear();
        allIcons.addAll(icons);
        progressView.setVisibility(View.GONE);
        applyFilter(query);
    }

    private void onIconClicked(PackIcon icon) {
        selectedName = icon.name;
        // Rebinds every cell so the old highlight clears and the new one shows.
        iconAdapter.notifyDataSetChanged();
        if (iconSelectedListener != null && packResources != null) {
            iconSelectedListener.onIconSelected(packResources, packageName, icon.name);
        }
    }

    /**
     * Reads the pack's drawable names off the UI thread and keeps those the pack really has.
     */
    static class PackLoadTask extends AsyncTask<String, Void, List<PackIcon>> {
        private final WeakReference<IconBrowserFragment> fragmentRef;
        private final Context context;
        private Resources resources;

        PackLoadTask(IconBrowserFragment fragment, Context context) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.context = context;
        }

        @Override
        protected List<PackIcon> doInBackground(String... params) {
            List<PackIcon> icons = new ArrayList<>();
            String pkg = params[0];
            // Each early return yields an empty list, which shows the empty text once onPackLoaded
            // runs.
            if (pkg == null || pkg.isEmpty()) {
                return icons;
            }
            try {
                // Kept in the field for onPostExecute. If the package is not found, it stays null.
                resources = context.getPackageManager().getResourcesForApplication(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return icons;
            }
            IconLoader loader = IconPackLoader.getPack(context, pkg);
            if (loader == null) {
                return icons;
            }
            // The names are copied before sorting, so the loader's own collection is never
            // reordered.
            List<String> names = new ArrayList<>(loader.getAllIconNames());
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                if (name == null) {
                    continue;
                }
                // Names the pack lists without a matching drawable get id 0 and are dropped, so
                // every shown entry can be drawn.
                int id = resources.getIdentifier(name, "drawable", pkg);
                if (id != 0) {
                    icons.add(new PackIcon(name, id));
                }
            }
            return icons;
        }

        @Override
        protected void onPostExecute(List<PackIcon> icons) {
            // If the fragment has already been collected, the result is discarded.
            IconBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onPackLoaded(resources, icons);
            }
        }
    }

    class PackIconAdapter extends RecyclerView.Adapter<PackIconHolder> {
        @Override
        public PackIconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon_pack_icon, parent, false);
            return new PackIconHolder(view);
        }

        /**
         * Glide loads the drawable from the pack through its android.resource Uri, off the UI
         * thread and cached.
         */
        @Override
        public void onBindViewHolder(PackIconHolder holder, int position) {
            PackIcon icon = shownIcons.get(position);
            holder.icon = icon;
            holder.nameView.setText(icon.name.replace('_', ' '));
            holder.itemView.setBackgroundColor(icon.name.equals(selectedName) ? 0x55FFFFFF : 0x00000000);
            // Because the request is bound to the fragment, these loads stop with the fragment's
            // lifecycle.
            Glide.with(IconBrowserFragment.this)
                    .load(Uri.parse("android.resource://" + packageName + "/" + icon.resId))
                    .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return shownIcons.size();
        }
    }

    class PackIconHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView nameView;
        /**
         * Updated on every bind, so the click listener attached once in the constructor always
         * reports the icon currently shown.
         */
        PackIcon icon;

        PackIconHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.pack_icon);
            nameView = itemView.findViewById(R.id.pack_icon_name);
            itemView.setOnClickListener(v -> {
                if (icon != null) {
                    onIconClicked(icon);
                }
            });
        }
    }
}
