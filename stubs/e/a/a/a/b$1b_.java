/*
 * Stand-in for the sectioned RecyclerView adapter library (SectionedRecyclerViewAdapter), which no
 * registry serves. This class is the SectionParameters builder returned by b.a().
 */
package e.a.a.a;

public class b$1b_ {
    private int itemResourceId;
    private int headerResourceId;

    b$1b_() {
    }

    /** itemResourceId(int) */
    public b$1b_ o(int itemResourceId) {
        this.itemResourceId = itemResourceId;
        return this;
    }

    /** headerResourceId(int) */
    public b$1b_ n(int headerResourceId) {
        this.headerResourceId = headerResourceId;
        return this;
    }

    /** build(): a section needs an item layout. */
    public b m() {
        if (itemResourceId == 0) {
            throw new IllegalArgumentException("Item resource id is mandatory");
        }
        return new b(itemResourceId, headerResourceId);
    }
}
