package io.teldezo.android.utils.listview;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers to wrap objects and to move the selection flags in an adapter of wrappers.
 */
public class SelectListHelper {
    private static final String TAG = "SelectListHelper";

    /**
     * Conveniences method to convert a list of object in a list of SelectableItemWrapper capabilities
     * using the default SelectableItemWrapper
     */
    @SuppressWarnings("unchecked")
    public static <T> List<SelectItemListWrapper<T>> createSelectableItemWrapperList(List<T> listObjects) {
        // Every element is created from SelectItemListWrapper itself, which is what the unchecked
        // cast relies on.
        return (List<SelectItemListWrapper<T>>) createSelectableItemWrapperList(listObjects, SelectItemListWrapper.class);

    }

    /**
     * Create a selectable item wrapper list.
     * @param selectableItemWrapperClass a class to wrap to a SelectableItemWrapper
     */
    @SuppressWarnings("unchecked")
    public static <T> List<? extends SelectItemListWrapper<T>> createSelectableItemWrapperList(List<T> listObjects, Class<? extends  SelectItemListWrapper> selectableItemWrapperClass) {
        // A null input list yields an empty list. Each object gets its own new wrapper instance.
        ArrayList<SelectItemListWrapper<T>> result = new ArrayList<SelectItemListWrapper<T>>();

        if (listObjects != null) {
            for (T currentObject : listObjects) {
                SelectItemListWrapper<T> newWrapper = null;

                try {
                    // The class needs an accessible no-argument constructor. A failure is rethrown
                    // unchecked after logging.
                    newWrapper = (SelectItemListWrapper<T>)selectableItemWrapperClass.newInstance();
                } catch (InstantiationException e) {
                    Log.e(TAG, "Unable to instantiate the selectable item list wrapper..", e);
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Unable to instantiate the selectable item list wrapper..", e);
                    throw new RuntimeException(e);
                }
                newWrapper.setActualObject(currentObject);

                result.add(newWrapper);
            }
        }

        return result;
    }

    /**
     * Set a selected item and unselected everything.
     * @param selectedPosition the new selected item position
     * @param adapter the adapter linked to the list to set.
     */
    public static <T> void setNewSelectedItemPosition(int selectedPosition, Adapter adapter) {
        setNewSelectedItemPosition(selectedPosition, adapter, true);
    }
    /**
     * Set a selected item and unselected everything.
     * @param selectedPosition the new selected item position
     * @param adapter the adapter linked to the list to set.
     * @param notifyDataChanged notify the adapter that all of the items have changed?
     */
    public static <T> void setNewSelectedItemPosition(int selectedPosition, Adapter adapter, boolean notifyDataChanged) {
        // Returns at once. The flags are updated, and the adapter is notified, later in
        // onPostExecute on the main thread. AsyncTask must be started from the
        // main thread.
        NewSelectionAsyncTask<T> asyncTask = new NewSelectionAsyncTask<T>(selectedPosition, adapter, notifyDataChanged);
        asyncTask.execute();
    }

    public static void  resetSelection(Adapter adapter) {
        // -1 clears all three flags on every wrapper item.
        setNewSelectedItemPosition(-1, adapter);
    }

    /**
     * Updates the selection flags of the adapter items on the main thread after the background
     * step, then notifies the adapter if requested.
     */
    private static class NewSelectionAsyncTask<T> extends AsyncTask<String, Void, String> {
        /**
         * -1 or any negative value means no selection.
         */
        private int mSelectedPosition;
        private Adapter mAdapter;
        private boolean mNotifyAdapter;

        public NewSelectionAsyncTask(int selectedPosition, Adapter adapter, boolean notifyAdapter) {

            Log.d(TAG, "NewSelectionAsyncTask called ");
            mSelectedPosition = selectedPosition;
            mAdapter = adapter;
            mNotifyAdapter = notifyAdapter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "onPreExecute called ");
        }

        @Override
        protected String doInBackground(String... params) {

            Log.d(TAG, "doInBackground called ");
            return null;
        }

        /**
         * Updates the selection flags of the adapter items. Runs on the main thread.
         */
        private String updateSelection() {
            int length = mAdapter.getCount();
            for (int i = 0; i < length; i++) {

                try {
                    Object itemObject = mAdapter.getItem(i);
                    // Items that are not wrappers, including null ones, are left untouched.
                    if (itemObject instanceof SelectItemListWrapper) {

                        SelectItemListWrapper<T> item = (SelectItemListWrapper<T>) itemObject;
                        if (item != null) {

                            boolean beforeSelected = false;
                            boolean isSelected = false;
                            boolean afterSelected = false;

                            // Selecting 3 marks item 2 before, item 3 selected and item 4 after,
                            // and clears every other item. Position 0 has no before item, and the
                            // last item has no after item.
                            if (mSelectedPosition >= 0) {
                                beforeSelected = (mSelectedPosition - 1 == i);
                                isSelected = (mSelectedPosition == i);
                                afterSelected = (mSelectedPosition + 1 == i);
                            }

                            item.setBeforeSelected(beforeSelected);
                            item.setSelected(isSelected);
                            item.setAfterSelected(afterSelected);
                        }
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "Item is not a selectable item of the right type !", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String string) {

            updateSelection();
            if (mNotifyAdapter) {
                // ListView hands out a HeaderViewListAdapter when headers or footers were added,
                // so the wrapped adapter is notified instead. Other adapter types are never
                // notified.
                if (mAdapter instanceof BaseAdapter) { // Classic case
                    ((BaseAdapter) mAdapter).notifyDataSetChanged();
                } else if (mAdapter instanceof HeaderViewListAdapter) { // The case we select in a ListView with header
                    Adapter actualAdapter = ((HeaderViewListAdapter) mAdapter).getWrappedAdapter();
                    if (actualAdapter instanceof BaseAdapter) {
                        ((BaseAdapter) actualAdapter).notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
