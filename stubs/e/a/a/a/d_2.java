/*
 * Stand-in for the sectioned RecyclerView adapter library (SectionedRecyclerViewAdapter), which no
 * registry serves. This class is its Section: an optional header row followed by a() item rows,
 * laid out with the layouts of its parameters (b). c_2 places the sections one after another.
 */
package e.a.a.a;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class d_2 {
    final int itemResourceId;
    final int headerResourceId;

    public d_2(b parameters) {
        this.itemResourceId = parameters.itemResourceId;
        this.headerResourceId = parameters.headerResourceId;
    }

    final boolean hasHeader() {
        return headerResourceId != 0;
    }

    /** Rows this section takes in the list: the header, if any, plus its items. */
    final int getSectionItemsTotal() {
        return a() + (hasHeader() ? 1 : 0);
    }

    /** getContentItemsTotal(): number of item rows. */
    public abstract int a();

    /** getHeaderViewHolder(View): holder for a header inflated from the header layout. */
    public abstract RecyclerView.ViewHolder m(View headerView);

    /** getItemViewHolder(View): holder for a row inflated from the item layout. */
    public abstract RecyclerView.ViewHolder p(View itemView);

    /** onBindHeaderViewHolder(ViewHolder) */
    public abstract void I(RecyclerView.ViewHolder holder);

    /** onBindItemViewHolder(ViewHolder, int): position counts from 0 inside this section. */
    public abstract void J(RecyclerView.ViewHolder holder, int position);
}
