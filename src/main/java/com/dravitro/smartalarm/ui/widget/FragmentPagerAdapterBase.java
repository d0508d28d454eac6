package com.dravitro.smartalarm.ui.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Backing adapter for {@link android.support.v4.view.ViewPager} for use with an
 * {@link android.app.FragmentManager}.
 */
public abstract class FragmentPagerAdapterBase extends PagerAdapter {
    private static boolean DEBUG = false;

    private final FragmentManager fragmentManager;
    /**
     * A single transaction collects the instantiate and destroy calls and is committed in
     * finishUpdate.
     */
    private FragmentTransaction curTransaction = null;
    private Fragment currentPrimaryItem = null;

    public FragmentPagerAdapterBase(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }

        final long itemId = getItemId(position);

        // Do we already have this fragment?
        String name = makeFragmentName(container.getId(), itemId);
        // Detached fragments stay in the manager under their tag, so an existing one is reattached
        // instead of being created again.
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            if (DEBUG) Log.v("FragmentPagerAdapter", "Attaching item #" + itemId + ": f=" + fragment);
            curTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            if (DEBUG) Log.v("FragmentPagerAdapter", "Adding item #" + itemId + ": f=" + fragment);
            // The tag must match makeFragmentName so later lookups and clearFragments can find
            // this fragment.
            curTransaction.add(container.getId(), fragment, name);
        }
        // Only the primary item shows its options menu.
        if (fragment != currentPrimaryItem) {
            fragment.setMenuVisibility(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        if (DEBUG) Log.v("FragmentPagerAdapter", "Detaching item #" + getItemId(position) + ": f=" + object
                + " v=" + ((Fragment)object).getView());
        // Detach, not remove: the fragment keeps its state in the manager while its view is
        // destroyed.
        curTransaction.detach((Fragment)object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // The commit may be lost if it happens after the state was saved. Executing it right
            // away creates the views before the pager checks isViewFromObject.
            curTransaction.commitAllowingStateLoss();
            curTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved here. Fragments come back through the manager and are found by their
        // tags.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Return a unique identifier for the item at the given position.
     *
     * <p>The default implementation returns
     * the given position.
     * Subclasses should override this method if the positions of items can change.</p>
     *
     * @param position Position within this adapter
     * @return Unique identifier for the item at position
     */
    public long getItemId(int position) {
        // Ids must stay stable per item. Otherwise tags match the wrong fragment when positions
        // shift.
        return position;
    }

    /**
     * Clear out all fragments added by this adapter.
     */
    public void clearFragments(final int containerViewId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Only tags for positions 0..getCount()-1 are looked up.
        for (int i = 0; i < getCount(); i++) {
            final String tag = makeFragmentName(containerViewId, getItemId(i));
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        // Plain commit throws IllegalStateException if called after the activity's state was
        // saved.
        transaction.commit();
    }

    /**
     * Rebuild the name by which a fragment was added to the FragmentManager.
     *
     * @param viewId view identifier
     * @param id Unique id for a particular entry from {@link #getItemId(int)}
     * @return name to search for a fragment
     */
    protected static String makeFragmentName(int viewId, long id) {
        // Example: container id 5 and item id 2 give "android:switcher:5:2".
        return "android:switcher:" + viewId + ":" + id;
    }
}
