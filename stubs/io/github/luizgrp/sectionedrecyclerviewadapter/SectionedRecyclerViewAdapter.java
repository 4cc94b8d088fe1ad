/*
 * Stand-in for the sectioned RecyclerView adapter library (SectionedRecyclerViewAdapter), which no
 * registry serves. This class is the adapter: it lists its sections one after another, each as
 * its header row followed by its item rows.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int KIND_HEADER = 0;
    private static final int KIND_ITEM = 1;

    private final List<Section> sections = new ArrayList<>();
    /**
     * View types are shared by sections of the same class and layout, so their holders are
     * recycled across sections. Each type remembers the last section that used it, which creates
     * the holders for it.
     */
    private final Map<String, Integer> viewTypes = new HashMap<>();
    private final Map<Integer, Section> typeSections = new HashMap<>();
    private final Map<Integer, Integer> typeKinds = new HashMap<>();

    public SectionedRecyclerViewAdapter() {
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    public void removeAllSections() {
        sections.clear();
    }

    private int viewTypeOf(Section section, int kind) {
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
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Section section : sections) {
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
        Section section = typeSections.get(viewType);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (typeKinds.get(viewType) == KIND_HEADER) {
            View view = inflater.inflate(section.headerResourceId, parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.itemResourceId, parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections) {
            int size = section.getSectionItemsTotal();
            if (position < start + size) {
                if (section.hasHeader()) {
                    if (position == start) {
                        section.onBindHeaderViewHolder(holder);
                    } else {
                        section.onBindItemViewHolder(holder, position - start - 1);
                    }
                } else {
                    section.onBindItemViewHolder(holder, position - start);
                }
                return;
            }
            start += size;
        }
    }
}
