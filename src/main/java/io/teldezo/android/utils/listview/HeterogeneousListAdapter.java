package io.teldezo.android.utils.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The class to manage an heterogeneous list view.
 */
public class HeterogeneousListAdapter<TBOItem> extends FastListAdapter<TBOItem> {
    /**
     * The layout and holder class vary per position and are supplied by the factory.
     */
    private static final String TAG = "HeterogeneousListAdapter";
    private static final int DEFAULT_VIEW_TYPE_COUNT = 2;
    protected ElementFactory<TBOItem> mElementFactory;

    /**
     * User this constructor when you give everything for your render.
     */
    public HeterogeneousListAdapter(Context context, ElementFactory<TBOItem> elementFactory, List<TBOItem> listDatasItem) {
        // Layout id 0 and a null holder class: getView asks the factory for both on every call.
        super(context, 0, null, listDatasItem);
        mElementFactory = elementFactory;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TBOItem item = getItem(position);
        // The factory is queried on every call. It must answer consistently for a position, or
        // recycling mixes layouts.
        int resId =  mElementFactory.getLayoutId(getContext(), position, item);
        Class<? extends AbstViewHolder<TBOItem>> viewHolderClass =  mElementFactory.getViewHolderClass(getContext(), position, item);

        // Do not reuse a view whose holder is not of the expected class
        if (convertView != null) {
            // Class.cast throws when the tag is not an instance of the expected holder class. The
            // view is then dropped so a fresh one is inflated.
            AbstViewHolder<TBOItem> tmpViewHolder = (AbstViewHolder<TBOItem>) convertView.getTag();
            try {
                viewHolderClass.cast(tmpViewHolder);
            } catch (ClassCastException e) {
                convertView = null;
            }
        }

        View view = computeView(position, convertView, parent, resId, viewHolderClass);
        onRequestView(position, view, parent);
        return view;
    }

    // Heterogeneous method

    @Override
    public int getViewTypeCount() {
        // ListView requires getItemViewType to return 0 to count - 1. The factory's layout types
        // must stay below this value, which defaults to 2.
        return (viewTypeCount <= 0) ? DEFAULT_VIEW_TYPE_COUNT : viewTypeCount;

    }

    private int viewTypeCount = 0; // If not set (<= 0), we use DEFAULT_VIEW_TYPE_COUNT

    @Override
    public int getItemViewType(int position) {
        TBOItem item = getItem(position);
        // The type comes from the layout id, so rows sharing a layout share one recycling pool.
        // For example, two header and two content layouts give four types.
        return  mElementFactory.getLayoutType(mElementFactory.getLayoutId(getContext(), position, item));
    }

    // Configuration
    public void setViewTypeCount(int viewTypeTotal) {
        viewTypeCount = viewTypeTotal;
    }


    /**
     * Supplies per-position layout, layout type and holder class. getLayoutType must map each
     * layout id to a distinct value below getViewTypeCount.
     */
    public interface ElementFactory<TBOItem> {

        /**
         * To get the layout id of the view defines for the position and the type of data
         * @param context the mainContext to access to the different resources
         * @param position the position of the item in the list
         * @param item the data item linked to this position.
         * @return the LayoutRes Id to use here
         */
        int getLayoutId(Context context, int position, TBOItem item);

        /**
         * Get the layout type given this layout id. Return a int id that
         * represent the layout type. e.g. two layout for the header and two for the content, 4 different
         * ids are represented here.
         * @param layoutId the layout id
         * @return the layout type
         */
        int getLayoutType(int layoutId);

        /**
         * To get the ViewHolder Class of the layout res id and the data item.
         * @param context the mainContext to access to the different resources
         * @param position the position of the item in the list
         * @param item the data item linked to this position.
         * @return the ViewHolder class
         */
         Class<? extends AbstViewHolder<TBOItem>> getViewHolderClass(Context context, int position, TBOItem item);
    }
}
