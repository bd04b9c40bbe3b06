/*
 * Flattens sections into list rows: each section takes one header row followed by
 * getCountForSection(i) item rows. A flat position is found by walking the sections and summing
 * their lengths. The final getCount, getItem, getItemId and getView route each position to the
 * section methods that subclasses provide. The two view types keep header and item views from
 * being recycled into each other.
 */
package com.rentalio.umasou.app.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter over sections: each section is one header row followed by its item rows. Subclasses
 * give the sections; this maps list positions to (section, position in section).
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    /**
     * Returned by getItemViewType. Both values must stay below getViewTypeCount's 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    // Cached total row count; -1 until computed, dropped whenever the data changes.
    private int mCount = -1;

    public SectionedBaseAdapter() {
        super();
    }

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public void notifyDataSetChanged() {
        mCount = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mCount = -1;
        super.notifyDataSetInvalidated();
    }

    @Override
    public final int getCount() {
        if (mCount < 0) {
            int count = 0;
            for (int i = 0; i < getSectionCount(); i++) {
                // The +1 counts each section's header row. For example, sections of 2 and 3 items
                // give 7 rows.
                count += getCountForSection(i) + 1;
            }
            mCount = count;
        }
        return mCount;
    }

    @Override
    public final Object getItem(int position) {
        if (isSectionHeader(position)) {
            return null;
        }
        return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final long getItemId(int position) {
        if (isSectionHeader(position)) {
            return 0;
        }
        return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    /**
     * Walks the section starts. With sections of 2 and 3 items, the headers sit at 0 and 3 and the
     * items at 1-2 and 4-6. Negative positions and positions past the last row return false.
     */
    public boolean isSectionHeader(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            if (position == start) {
                return true;
            }
            if (position < start) {
                return false;
            }
            start += getCountForSection(i) + 1;
        }
        return false;
    }

    /**
     * This and the other lookups walk all sections from the start on every call; only getCount is
     * cached.
     */
    public int getSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                return i;
            }
            start = end;
        }
        // A position outside every section falls back to section 0.
        return 0;
    }

    /**
     * Position of the row inside its section; -1 for the section's header.
     */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        for (int i = 0; i < getSectionCount(); i++) {
            int end = start + getCountForSection(i) + 1;
            if (position >= start && position < end) {
                // Skips the header row: with sections of 2 and 3 items, position 5 lies in section
                // 1, which starts at 3, giving 5 - 3 - 1 = 1.
                return position - start - 1;
            }
            start = end;
        }
        return 0;
    }
}
