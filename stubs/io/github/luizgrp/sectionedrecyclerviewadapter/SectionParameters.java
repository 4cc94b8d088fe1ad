/*
 * Stand-in for the sectioned RecyclerView adapter library (SectionedRecyclerViewAdapter), which no
 * registry serves. This class is its SectionParameters: the layouts one section inflates for its
 * header and its items. builder() returns the Builder.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

public class SectionParameters {
    /** Layout of each item row; 0 means none. */
    final int itemResourceId;
    /** Layout of the section header; 0 means the section has no header. */
    final int headerResourceId;

    SectionParameters(int itemResourceId, int headerResourceId) {
        this.itemResourceId = itemResourceId;
        this.headerResourceId = headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int itemResourceId;
        private int headerResourceId;

        Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        /** A section needs an item layout. */
        public SectionParameters build() {
            if (itemResourceId == 0) {
                throw new IllegalArgumentException("Item resource id is mandatory");
            }
            return new SectionParameters(itemResourceId, headerResourceId);
        }
    }
}
