/*
 * Binds one selectable list entry that wraps a DefinedRequest into a row, showing the request's
 * custom text in a single name view. The view is hidden whenever there is no text to show, so a
 * recycled row never displays content from an earlier bind.
 */
package io.teldezo.android.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import io.teldezo.android.R;
import io.teldezo.android.model.ws.results.DefinedRequest;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.utils.listview.AbstViewHolder;
import io.teldezo.android.utils.listview.SelectItemListWrapper;

public class OrgRequestViewHolder extends AbstViewHolder<SelectItemListWrapper<DefinedRequest>> {

    private TextView mRequestName;

    @Override
    public void setContent(final Resources res, final int position,
                           final SelectItemListWrapper<DefinedRequest> content) {
        DefinedRequest definedRequest = content.getActualObject();
        mRequestName = (TextView) get(R.id.item_org_request_name).getView();
        // A null request hides the name view so that nothing from the previous bind is shown.
        if (definedRequest != null) {
            String name = definedRequest.getCustomRequest();
            // An empty name hides the view without clearing its text. The view stays invisible
            // until a later bind with a non-empty name sets new text and shows it again.
            if (!StringUtils.isEmpty(name)) {
                mRequestName.setVisibility(View.VISIBLE);
                mRequestName.setText(name);
            } else {
                mRequestName.setVisibility(View.GONE);
            }
        } else {
            mRequestName.setText(null);
            mRequestName.setVisibility(View.GONE);
        }
    }
}
