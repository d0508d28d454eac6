/*
 * Wraps a BaseAdapter and presents one flat list: headers first, then the wrapped items with
 * provider-supplied fixed views placed among them, then footers. Inserted views are keyed by their
 * position counted after the headers, so each positional method removes the header count, checks
 * insertedItems, then shifts back by the number of inserted views before that position to reach
 * the wrapped index; anything past the wrapped count maps to a footer. When the wrapped adapter
 * reports a change, insertions are rebuilt by asking the provider about each item, and then this
 * adapter notifies its own observers.
 */
package com.dravitro.smartalarm.ui.widget;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter that wraps another adapter and adds header, footer and inserted fixed views.
 */
public class HeaderFooterAdapter extends BaseAdapter {

    private final BaseAdapter adapter;

    private final FixedViewProvider provider;

    private final ArrayList<FixedView> headers;

    private final ArrayList<FixedView> footers;

    /**
     * Keys are positions counted from the first row after the headers; each value is the view
     * shown at that row, ahead of the item it was found for.
     */
    private final SparseArray<FixedView> insertedItems;

    /**
     * A null wrapped adapter is rejected at once; the observer below ties this adapter's updates
     * to every change of the wrapped one.
     */
    public HeaderFooterAdapter(BaseAdapter adapter, FixedViewProvider provider) {
        if (adapter == null) {
            throw new IllegalArgumentException();
        }

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Rebuilding first means observers see counts and positions that already include
                // the new insertions.
                rebuildInserted();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });

        this.adapter = adapter;
        this.provider = provider;

        headers = new ArrayList<>();
        footers = new ArrayList<>();
        insertedItems = new SparseArray<>();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterCount() {
        return footers.size();
    }

    /**
     * isSelectable becomes the header's enabled flag, which isEnabled reports for its row.
     */
    public void addHeader(View v, Object data, boolean isSelectable) {
        FixedView fv = new FixedView(v, data, isSelectable);
        headers.add(fv);
        notifyDataSetChanged();
    }

    /**
     * Reflects only the wrapped adapter, so it can report empty while headers are still shown.
     */
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * For example, 1 header, 3 items, 2 inserted views and no footers give 6 rows.
     */
    public int getCount() {
        return getFooterCount() + getHeaderCount() + adapter.getCount() + insertedItems.size();
    }

    /**
     * Returning false makes the list ask isEnabled for each row, which varies across headers,
     * inserted views and items.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        int walldelta = getHeaderCount();
        if (position < walldelta) {
            return headers.get(position).enabled;
        } else {
            position -= walldelta;

            // Inserted views are always disabled here, whatever their own enabled flag says.
            FixedView fixedView = insertedItems.get(position);
            if (fixedView != null) {
                return false;
            }

            int wrapped = position + getTrackAt(position);
            int count = adapter.getCount();
            if (wrapped < count) {
                return adapter.isEnabled(wrapped);
            } else {
                // isSelectable
                return footers.get(wrapped - count).enabled;
            }
        }
    }

    public Object getItem(int position) {
        int walldelta = getHeaderCount();
        if (position < walldelta) {
            return headers.get(position).data;
        } else {
            position -= walldelta;

            FixedView fixedView = insertedItems.get(position);
            if (fixedView != null) {
                return fixedView.data;
            }

            int wrapped = position + getTrackAt(position);
            int count = adapter.getCount();
            if (wrapped < count) {
                return adapter.getItem(wrapped);
            } else {
                return footers.get(wrapped - count).data;
            }
        }
    }

    /**
     * Headers, inserted views and footers all report id -1; only wrapped items carry the wrapped
     * adapter's id.
     */
    public long getItemId(int position) {
        int walldelta = getHeaderCount();
        long id = -1;
        if (position >= walldelta) {
            position -= walldelta;

            FixedView fixedView = insertedItems.get(position);
            if (fixedView != null) {
                return id;
            }

            int wrapped = position + getTrackAt(position);
            if (wrapped < adapter.getCount()) {
                id = adapter.getItemId(wrapped);
            }
        }
        return id;
    }

    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    /**
     * Fixed views are returned as they are and convertView is ignored for them, which is why
     * getItemViewType reports them apart.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int walldelta = getHeaderCount();
        if (position < walldelta) {
            return headers.get(position).view;
        } else {
            position -= walldelta;

            FixedView fixedView = insertedItems.get(position);
            if (fixedView != null) {
                return fixedView.view;
            }

            int wrapped = position + getTrackAt(position);
            int count = adapter.getCount();
            if (wrapped < count) {
                return adapter.getView(wrapped, convertView, parent);
            } else {
                return footers.get(wrapped - count).view;
            }
        }
    }

    public int getItemViewType(int position) {
        // -2 marks header, footer and inserted views
        int result = -2;
        int walldelta = getHeaderCount();
        if (position >= walldelta) {
            position -= walldelta;

            FixedView fixedView = insertedItems.get(position);
            if (fixedView != null) {
                return -2;
            }

            int wrapped = position + getTrackAt(position);
            if (wrapped < adapter.getCount()) {
                result = adapter.getItemViewType(wrapped);
            }
        }

        return result;
    }

    /**
     * Only the wrapped adapter's types are counted, since fixed views use the -2 type that is not
     * part of this count.
     */
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * Returns the index in the wrapped adapter, or -1 for a header, inserted view or footer row.
     */
    public int getWrappedPosition(int position) {
        int result = -1;

        int walldelta = getHeaderCount();
        if (position >= walldelta) {
            position -= walldelta;

            FixedView fixedView = insertedItems.get(position);
            if (fixedView != null) {
                return result;
            }

            int wrapped = position + getTrackAt(position);
            if (wrapped < adapter.getCount()) {
                result = wrapped;
            }
        }

        return result;
    }

    /**
     * Returns minus the number of inserted keys at or before n; callers skip rows that are
     * inserted keys, so with keys {0, 2} row 3 gives -2 and maps to wrapped item 1.
     */
    private int getTrackAt(int n) {
        int delta = 0;
        int size = insertedItems.size();
        for (int i = 0; i < size; i++) {
            if (insertedItems.keyAt(i) <= n) {
                delta--;
            }
        }
        return delta;
    }

    /**
     * Adding insertedCount to each key places every inserted view just ahead of its item: for
     * items A, B, C with A and B matched, keys become 0 and 2, giving rows insert(A), A,
     * insert(B), B, C.
     */
    private void rebuildInserted() {
        insertedItems.clear();
        provider.refresh();

        int insertedCount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            FixedView fixedView = provider.findFixedView(adapter.getItem(i));
            if (fixedView != null) {
                insertedItems.append(i + insertedCount, fixedView);
                insertedCount++;
            }
        }
    }

    /**
     * A fixed row's view, the data getItem returns for it, and the enabled flag used for header
     * and footer rows.
     */
    public static class FixedView {
        public final View view;
        public final Object data;
        public final boolean enabled;

        public FixedView(View view, Object data, boolean enabled) {
            this.view = view;
            this.data = data;
            this.enabled = enabled;
        }
    }

    /**
     * Used as a provider for fixed view items, for extra views and headers
     */
    public interface FixedViewProvider {
        /**
         * Called once at the start of each rebuild, before findFixedView is asked about any item.
         */
        void refresh();

        /**
         * Returns the view to insert ahead of the item holding this data, or null to insert
         * nothing.
         */
        FixedView findFixedView(Object data);
    }
}
