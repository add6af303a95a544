package io.teldezo.android.utils.listview;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter that binds each item through a holder class built by reflection. The holder is kept
 * in the row view's tag so recycled rows skip inflation and instantiation.
 */
public class FastListAdapter<TBOItem> extends ArrayAdapter<TBOItem> {
    private static final String TAG = "FastListAdapter";
    /**
     * Enabled flag per position, filled as rows are bound. A position never bound yet reports
     * enabled.
     */
    private SparseBooleanArray mEnabledElementList = new SparseBooleanArray();

    protected int mElementResLayoutId;
    protected Class<? extends AbstViewHolder<TBOItem>> mViewHolderClass;


    public FastListAdapter(Context context, int elementResLayoutId, Class<? extends AbstViewHolder<TBOItem>> viewHolderClass, List<TBOItem> listDatasItem) {
        // Resource ids are 0 because getView and getDropDownView are overridden, so ArrayAdapter
        // never inflates its own rows.
        super(context,0, 0, listDatasItem);
        mElementResLayoutId = elementResLayoutId;
        mViewHolderClass= viewHolderClass;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mViewHolderClass != null  ? !(AbstActiveViewHolder.class.isAssignableFrom(mViewHolderClass)) : true;
    }

    @Override
    public boolean isEnabled(int position) {
        return mEnabledElementList.get(position, true);
    }

    public int getElementResLayoutId() {
        return mElementResLayoutId;
    }

    public Class<? extends AbstViewHolder<TBOItem>> getViewHolderClass() {
        return mViewHolderClass;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // onRequestView runs after the content is bound, on every call including while scrolling.
        View view = computeView(position, convertView, parent, mElementResLayoutId, mViewHolderClass);
        onRequestView(position, view, parent);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view =  computeView(position, convertView, parent, mElementResLayoutId, mViewHolderClass);
        onRequestView(position, view, parent);
        return view;
    }


    protected View computeView(int position, View convertView, ViewGroup parent, int resId, Class<? extends AbstViewHolder<TBOItem>> viewHolderClass) {
        return computeView(position, convertView, parent, resId, viewHolderClass, getItem(position));
    }


    /**
     * Compute the render item view based on your data item ({@code <TBOItem>}).
     * You can use this method from a derivation of the {@code FastListAdapter} to test different
     * layouts on the same data without call some notify data changed to refresh the
     * ListView, GridView or Spinner.
     *
     * @param item the data item to use for build the view
     * @param position the position of the view
     * @param convertView given by the list, GridView, Spinner or the new rondom layout if it's needed
     * @param parent original view parent given
     * @param resId Id of the graphical template
     * @param viewHolderClass class of the viewholder linked to this template type.
     * @return new view computed with all elements.
     */
    protected View computeView(int position, View convertView, ViewGroup parent, int resId, Class<? extends AbstViewHolder<TBOItem>> viewHolderClass, TBOItem item) {
            View view = null;
            AbstViewHolder<TBOItem> viewHolder;

            // A recycled view is reused as-is. Its tag must hold a holder of a compatible class,
            // since it is cast below without a check.
            if (convertView != null) { // If it exist
                view = convertView;
            }
        if (view == null) { // Else we inflate a new view
            view = inflateView(parent, resId, viewHolderClass);

            // And create a new viewHolder if the viewHolder
            try {
                // Needs an accessible no-argument constructor. A failure is rethrown unchecked, so
                // no half-built row is returned.
                viewHolder = viewHolderClass.newInstance();
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
                throw new RuntimeException(e);
            } catch (java.lang.InstantiationException e) {
                Log.e(TAG, "Unable to instantiate the ViewHolder.", e);
                throw new RuntimeException(e);

            }

            viewHolder.setRootView(view);
            // Records which layout the holder was created for, because recycled holders can
            // outlive a layout change.
            viewHolder.setRootLayoutInflate(resId);
            view.setTag(viewHolder);
        } else {
            // Unchecked cast. A tag of another type throws ClassCastException.
            // HeterogeneousListAdapter discards mismatched views before reaching here.
            viewHolder = (AbstViewHolder<TBOItem>) view.getTag();
        }

        // Set before binding so the holder sees the current count, for example to treat the last
        // row differently.
        viewHolder.setSizeList(getCount());
        setViewContent(viewHolder, position, item, parent);

        return view;
    }

    protected View inflateView(ViewGroup parent, int resId, Class<? extends AbstViewHolder<TBOItem>> viewHolderClass) {
        // With a null root, the layout's root LayoutParams are not generated from the parent.
        return ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null, // Don't add the view to the parent because it breaks the ListView spinner display selected mode view not correct and render a correct view with different background
                false);
    }

    protected void setViewContent(AbstViewHolder<TBOItem> viewHolder, int position, TBOItem item, ViewGroup parent) {
        boolean result;

        // Only active holders decide the enabled flag. Plain holders always mark their position
        // enabled.
        if (viewHolder instanceof AbstActiveViewHolder) {
            // Call setContentAndResult because we are sure this is a AbstActiveViewHolder object.
            result = ((AbstActiveViewHolder) viewHolder).setContentAndResult(getContext().getResources(), position, item);
        } else {
            // API with setContentAndResult not call from here because the caller only use AbstViewHolder object (and not AbstActiveViewHolder)
            viewHolder.setContent(getContext().getResources(), position, item);
            result = true;
        }
        // Overwrites any earlier flag for this position on each bind.
        mEnabledElementList.put(position, result);
    }

    /**
     * Forward the onRequestView when a getView or a getDropDownView is called.
     * <p/>
     * This forward is call all time, especially when the user scroll because getView is called all
     * the time.
     *
     * @param position the position
     * @param view     the view call for this position
     */
    protected void onRequestView(int position, View view, ViewGroup parent) {
        // Nothing to do in this implementation
    }


}
