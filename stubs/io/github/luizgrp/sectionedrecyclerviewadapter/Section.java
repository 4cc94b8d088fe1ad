/*
 * Stand-in for the sectioned RecyclerView adapter library (SectionedRecyclerViewAdapter), which no
 * registry serves. This class is its Section: an optional header row followed by
 * getContentItemsTotal() item rows, laid out with the layouts of its SectionParameters.
 * SectionedRecyclerViewAdapter places the sections one after another.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    final int itemResourceId;
    final int headerResourceId;

    public Section(SectionParameters parameters) {
        this.itemResourceId = parameters.itemResourceId;
        this.headerResourceId = parameters.headerResourceId;
    }

    final boolean hasHeader() {
        return headerResourceId != 0;
    }

    /** Rows this section takes in the list: the header, if any, plus its items. */
    final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    /** Number of item rows. */
    public abstract int getContentItemsTotal();

    /** Holder for a header inflated from the header layout. */
    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View headerView);

    /** Holder for a row inflated from the item layout. */
    public abstract RecyclerView.ViewHolder getItemViewHolder(View itemView);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    /** position counts from 0 inside this section. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
