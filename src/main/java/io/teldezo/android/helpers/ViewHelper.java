/*
 * Sets a view's background to one of six scale colour resources chosen by a value from 1 to 6.
 * Nothing happens when the view or context is null.
 */
package io.teldezo.android.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import io.teldezo.android.R;

public class ViewHelper {

  public static void setColorForFrequencyView(View v, int val, Context context) {
    if (v != null && context != null) {
      switch (val) {
        case 1:
          v.setBackgroundColor(ContextCompat.getColor(context,R.color.scale_val_1));
          break;
        case 2:
          v.setBackgroundColor(ContextCompat.getColor(context,R.color.scale_val_2));
          break;
        case 3:
          v.setBackgroundColor(ContextCompat.getColor(context,R.color.scale_val_3));
          break;
        case 4:
          v.setBackgroundColor(ContextCompat.getColor(context,R.color.scale_val_4));
          break;
        case 5:
          v.setBackgroundColor(ContextCompat.getColor(context,R.color.scale_val_5));
          break;
        case 6:
          v.setBackgroundColor(ContextCompat.getColor(context,R.color.scale_val_6));
          break;
        // Values outside 1 to 6, such as 0, 7 or -1, get the same colour as 1.
        default :
          v.setBackgroundColor(ContextCompat.getColor(context,R.color.scale_val_1));
      }
    }
  }
}
