/*
 * Fills the theme grid with cards, each showing a preview, a name and a remove button that
 * uninstalls that theme through the owning fragment. getView reuses or inflates a card, then
 * bindView styles its frames, picks the preview source by tab and sizes the card. Installed themes
 * load their preview from the theme package itself, while the other tab reads the fragment's
 * drawables list at the same index. Card height comes from the fragment's themeWidth, so that
 * field must be set before the grid asks for views.
 */
package com.veltazo.wheellauncher.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltazo.wheellauncher.LabelPair;
import com.veltazo.wheellauncher.WheelHelper;
import com.veltazo.wheellauncherfull.R;

import java.util.List;

class ThemeAdapter extends ArrayAdapter<LabelPair> {
    final ThemeSelectorFragment fragment;
    /**
     * Replaced by a new instance on every bind, so this starting value is overwritten before any
     * view receives it.
     */
    private AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
    List<LabelPair> themes;

    ThemeAdapter(ThemeSelectorFragment themeSelectorFragment, Context context, int resource, List list) {
        super(context, resource, list);
        this.fragment = themeSelectorFragment;
        // Kept as themes too, so getItem and the remove listener index the same list the
        // superclass was built with.
        this.themes = list;
    }

    private void bindView(int i, View view, boolean selected) {
        RelativeLayout relativeLayout = view.findViewById(R.id.imageFrame);
        FrameLayout frameLayout = view.findViewById(R.id.textFrame);
        ImageView imageView = view.findViewById(R.id.remove);
        if (selected) {
            relativeLayout.setBackgroundResource(R.drawable.selected_theme_frame);
            frameLayout.setBackgroundResource(R.drawable.selected_theme_frame);
        } else {
            relativeLayout.setBackgroundResource(R.drawable.theme_frame);
            frameLayout.setBackgroundResource(R.drawable.theme_frame);
        }
        ImageView previewView = view.findViewById(R.id.imageViewTheme);
        // On the non-installed tab the drawables list must line up index by index with this
        // adapter's list, as loadThemeList fills both in the same loop.
        if (this.fragment.tabName.equals(this.fragment.getActivity().getString(R.string.tab_installed))) {
            previewView.setImageDrawable(WheelHelper.getDrawableFromPackage(this.fragment.getActivity(), "theme", getItem(i).value.toString()));
        } else {
            previewView.setImageDrawable(this.fragment.drawables.get(i));
        }

        ((TextView) view.findViewById(R.id.textViewName)).setText(getItem(i).key);
        // The image area is twice the item width, e.g. a themeWidth of 300 px gives 600 px; adding
        // the caption frame's measured height, say 60 px, makes a 660 px card.
        int imageHeight = this.fragment.themeWidth * 2;
        frameLayout.measure(this.fragment.getResources().getDisplayMetrics().widthPixels, this.fragment.getResources().getDisplayMetrics().heightPixels);
        this.layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageHeight + frameLayout.getMeasuredHeight());
        view.setLayoutParams(this.layoutParams);
        // Position 0 never gets a remove button.
        if (i == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new ThemeRemoveClickListener(this, i));
        }
    }

    private View createView(ViewGroup viewGroup) {
        return ((LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.theme_item, viewGroup, false);
    }

    @Override
    public LabelPair getItem(int i) {
        List<LabelPair> list = this.themes;
        if (list != null) {
            return list.get(i);
        }
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = createView(viewGroup);
        }
        // A selected frame appears only on the installed tab at selectedIndex; every other card is
        // reset, which recycled views need since they may still carry the selected background.
        if (i != this.fragment.selectedIndex || !this.fragment.tabName.equals(this.fragment.getActivity().getString(R.string.tab_installed))) {
            bindView(i, view, false);
        } else {
            bindView(i, view, true);
        }
        return view;
    }
}
