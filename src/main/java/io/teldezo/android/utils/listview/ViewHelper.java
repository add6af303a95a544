package io.teldezo.android.utils.listview;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Manager the list of the children of a ViewGroup and store the result in a SparseArray composed
 * of ViewWrapper View reference object.
 *
 */
public class ViewHelper {
    /**
     * Wrappers cached by id. A miss is cached too, so a view added later under that id stays
     * unfound until clearCache.
     */
    private SparseArray<ViewWrapper> mListViewWrappedSaved = new SparseArray<>();
    private static final String TAG = "ViewManager";
    private View mRootView;
    private WeakReference<Activity> mWeakReferenceActivity;

    /**
     * The activity is held weakly. Once it is collected, new lookups find no view.
     */
    public ViewHelper(Activity activity) {
        mWeakReferenceActivity = new WeakReference<>(activity);
    }

    public ViewHelper(View rootView) {
        mRootView = rootView;
    }


    public void setRootView(View rootView) {

        // A null root is ignored. The same root keeps the cache; a different one empties it.
        if (rootView != null && !rootView.equals(mRootView)) {
            mRootView = rootView;
            clearCache();
        }
    }

    public void clearCache() {
        mListViewWrappedSaved.clear();
    }

    public ViewWrapper get(int id) {
        ViewWrapper viewWrapped = mListViewWrappedSaved.get(id);
        if (viewWrapped == null) {
            View view = null;
            // The root view takes precedence over the activity when both could apply.
            if (mRootView != null) {
                view = mRootView.findViewById(id);
            } else if (mWeakReferenceActivity != null) {
                Activity activity = mWeakReferenceActivity.get();
                if (activity != null) {
                    view = activity.findViewById(id);
                }
            }
            viewWrapped = new ViewWrapper(view);
            mListViewWrappedSaved.put(id, viewWrapped);
        }
        return viewWrapped;
    }

    /**
     * Find a view by id.
     *
     * @param id the id to use to find the view in the templates
     * @return the wrapped View
     */
    public View findViewById(int id) {
        return get(id).getView();
    }


}
