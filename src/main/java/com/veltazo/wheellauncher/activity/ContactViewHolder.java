package com.veltazo.wheellauncher.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltazo.wheellauncherfull.R;

/**
 * Views of one contact row. rowView is the whole item view, so the click listener set by
 * ContactSection covers the full row.
 */
class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    public TextView nameView;
    public ImageView iconView;
    public AppCompatImageView phoneIcon;
    public AppCompatImageView emailIcon;

    @Override
    public void onClick(View v) {

    }

    final View rowView;

    public ContactViewHolder(ContactListActivity activity, View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.tvName);
        iconView = itemView.findViewById(R.id.icon);
        phoneIcon = itemView.findViewById(R.id.icon_phone);
        emailIcon = itemView.findViewById(R.id.icon_email);
        rowView = itemView;
    }

}
