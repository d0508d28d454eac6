package com.dravitro.banners.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stand-in for the banners ad library's list adapter (the ad library is not part of this build):
 * it would mix ad rows into the wrapped list, and as no ad is loaded it shows the wrapped rows as
 * they are.
 */
public class AdWrapperAdapter extends BaseAdapter {

    private final BaseAdapter wrapped;

    public AdWrapperAdapter(Context context, BaseAdapter wrapped, AdBanner banner, boolean enabled,
                            int firstAdPosition, int adInterval) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected BaseAdapter getWrappedAdapter() {
        return wrapped;
    }

    public void setAdListener(AdBanner.AdActionListener listener) {
    }

    public void addListener(AdContainer.AdDataListener listener) {
    }

    /**
     * Maps between list positions and positions in the wrapped adapter; with no ad rows they are
     * the same.
     */
    public int mapPosition(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return getWrappedAdapter().getCount();
    }

    @Override
    public Object getItem(int position) {
        return getWrappedAdapter().getItem(mapPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return getWrappedAdapter().getItemId(mapPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return getWrappedAdapter().getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return getWrappedAdapter().getItemViewType(mapPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getWrappedAdapter().getView(mapPosition(position), convertView, parent);
    }
}
