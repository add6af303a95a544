package io.teldezo.android.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import io.teldezo.android.activities.AbstractActivity;

/**
 * Base fragment that keeps a typed reference to its host, but only when the host is an
 * AbstractActivity.
 */
public abstract class AbstractFragment extends Fragment {

    private AbstractActivity mParentActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosts of any other type leave mParentActivity null, so every caller of getSuperActivity
        // has to check for null.
        if (activity instanceof AbstractActivity) {
            mParentActivity = (AbstractActivity) activity;
        }
    }


    public AbstractActivity getSuperActivity() {
        return mParentActivity;
    }


    protected View findViewById(int resourceId){
        // Returns null before the view exists or after it is destroyed, instead of throwing.
        return getView() == null ? null : getView().findViewById(resourceId);
    }

    /**
     * Gives the name of the top back stack entry. It returns null when there is no
     * AbstractActivity host or the back stack is empty.
     */
    public String getActiveFragmentTag(){
        String fragmentTag = null;

        if (getSuperActivity() != null){
            FragmentManager fragmentManager = getSuperActivity().getSupportFragmentManager();

            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 0){
                fragmentTag = null;
            }else if (fragmentManager != null){
                fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() -1).getName();
            }
        }

        return fragmentTag;
    }

    /**
     * Displays loading dialog, if possible.
     * @param loadingText displayed text in loading dialog.
     */
    public void displayWSLoadingDialog(String loadingText){
        if (getSuperActivity() != null){
            getSuperActivity().displayWSLoadingDialog(loadingText);
        }
    }


    /**
     * Hides loading dialog.
     */
    public void hideWSLoadingDialog(){
        // Runs only while the fragment is attached, so a late call after removal does nothing.
        if (getSuperActivity() != null && isAdded() ){
            getSuperActivity().hideWSLoadingDialog();
        }
    }




    /**
     * Interface for Fragments which should be notified when onBack action happens.
     */
    public interface OnBackPressedListener{
        /**
         * Called if some action wants to handle back action on its own in a Fragment.
         */
        public void doBack();

        /**
         * Tag which is used to identify the Fragment of this listener.
         *
         * @return tag value for identification of Fragment.
         */
        public String getListenerTag();
    }
}
