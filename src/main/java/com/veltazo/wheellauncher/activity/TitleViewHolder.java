package com.veltazo.wheellauncher.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

/**
 * Holds the section header's title text, which ContactSection.onBindHeaderViewHolder fills in.
 */
class TitleViewHolder extends RecyclerView.ViewHolder {
    final TextView titleView;

    TitleViewHolder(ContactListActivity activity, View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title);
    }

}
