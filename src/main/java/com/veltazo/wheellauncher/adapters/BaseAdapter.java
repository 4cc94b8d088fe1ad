package com.veltazo.wheellauncher.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The name NotificationIconAdapter uses for RecyclerView.Adapter; it adds nothing.
 */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
