/*
 * Stand-in for the sectioned RecyclerView adapter library (SectionedRecyclerViewAdapter), which no
 * registry serves. This class is its SectionParameters: the layouts one section inflates for its
 * header and its items. b.a() returns the builder (b$1b_).
 */
package e.a.a.a;

public class b {
    /** Layout of each item row; 0 means none. */
    final int itemResourceId;
    /** Layout of the section header; 0 means the section has no header. */
    final int headerResourceId;

    b(int itemResourceId, int headerResourceId) {
        this.itemResourceId = itemResourceId;
        this.headerResourceId = headerResourceId;
    }

    /** builder() */
    public static b$1b_ a() {
        return new b$1b_();
    }
}
