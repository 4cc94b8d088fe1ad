/*
 * Holder subclass whose only constructor passes the row view straight to RecyclerView.ViewHolder,
 * adding no fields or behaviour.
 */
package com.veltazo.wheellauncher.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The name NotificationIconAdapter uses for RecyclerView.ViewHolder; it adds nothing.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
