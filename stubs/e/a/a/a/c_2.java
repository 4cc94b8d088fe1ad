/*
 * Stand-in for the sectioned RecyclerView adapter library (SectionedRecyclerViewAdapter), which no
 * registry serves. This class is the adapter: it lists its sections (d_2) one after another, each
 * as its header row followed by its item rows. E(d_2) = addSection, P() = removeAllSections.
 */
package e.a.a.a;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class c_2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int KIND_HEADER = 0;
    private static final int KIND_ITEM = 1;

    private final List<d_2> sections = new ArrayList<>();
    /**
     * View types are shared by sections of the same class and layout, so their holders are
     * recycled across sections. Each type remembers the last section that used it, which creates
     * the holders for it.
     */
    private final Map<String, Integer> viewTypes = new HashMap<>();
    private final Map<Integer, d_2> typeSections = new HashMap<>();
    private final Map<Integer, Integer> typeKinds = new HashMap<>();

    public c_2() {
    }

    /** addSection(Section) */
    public void E(d_2 section) {
        sections.add(section);
    }

    /** removeAllSections() */
    public void P() {
        sections.clear();
    }

    private int viewTypeOf(d_2 section, int kind) {
        int layout = kind == KIND_HEADER ? section.headerResourceId : section.itemResourceId;
        String key = section.getClass().getName() + ":" + layout + ":" + kind;
        Integer type = viewTypes.get(key);
        if (type == null) {
            type = viewTypes.size();
            viewTypes.put(key, type);
            typeKinds.put(type, kind);
        }
        typeSections.put(type, section);
        return type;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (d_2 section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (d_2 section : sections) {
            int size = section.getSectionItemsTotal();
            if (position < start + size) {
                if (section.hasHeader() && position == start) {
                    return viewTypeOf(section, KIND_HEADER);
                }
                return viewTypeOf(section, KIND_ITEM);
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        d_2 section = typeSections.get(viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (typeKinds.get(viewType) == KIND_HEADER) {
            View view = inflater.inflate(section.headerResourceId, parent, false);
            return section.m(view);
        }
        View view = inflater.inflate(section.itemResourceId, parent, false);
        return section.p(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (d_2 section : sections) {
            int size = section.getSectionItemsTotal();
            if (position < start + size) {
                if (section.hasHeader()) {
                    if (position == start) {
                        section.I(holder);
                    } else {
                        section.J(holder, position - start - 1);
                    }
                } else {
                    section.J(holder, position - start);
                }
                return;
            }
            start += size;
        }
    }
}
