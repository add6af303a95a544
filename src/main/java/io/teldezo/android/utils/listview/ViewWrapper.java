/*
 * Wraps one Android View and exposes fluent setters and getters that act on it only when it has
 * the widget type each call needs, such as TextView, AdapterView, ProgressBar, ImageView,
 * Checkable, CompoundButton or ImageViewInterface; otherwise the call goes to displayError.
 * Methods that work on any View only check that the view is non-null. Setters return the wrapper
 * so calls can be chained. Getters return null or false when the type does not match. Child
 * lookups go through a ViewHelper that is created on first use. equals and hashCode defer to the
 * wrapped view, so two wrappers of one view, or a wrapper and that view, compare equal.
 */
package io.teldezo.android.utils.listview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewWrapper {

   private static final String TAG = ViewWrapper.class.getSimpleName();

   private static final String ERROR_MESSAGE = "## You can't call the method \"%s\" from this view (%s)";

   /**
    * Set once by the constructor and possibly null. Every method guards it with a null or
    * instanceof check, and instanceof is false for null, so a null view reaches displayError from
    * the typed methods as well.
    */
   private View mView;

   /**
    * Stays null until getViewHelper first needs it.
    */
   private ViewHelper mViewHelper;

   /**
    * Starts true. withWarning and withoutWarning flip it, and displayError reads it before doing
    * anything.
    */
   private boolean mDisplayWarning = true;

   public ViewWrapper(View view) {
      mView = view;
   }

   public ViewHelper getViewHelper() {
      // The helper is built once over mView and then reused, so every get and findViewById call
      // shares the same instance.
      if (mViewHelper == null) {
         mViewHelper = new ViewHelper(mView);
      }

      return mViewHelper;
   }

   public View getView() {
      return mView;
   }

   public ViewWrapper withWarning() {
      // Returns this so the flag can be set inside a chain, ahead of the calls it should affect.
      mDisplayWarning = true;
      return this;
   }

   public ViewWrapper withoutWarning() {
      // For example, wrapper.withoutWarning().setText("x") on an ImageView returns quietly instead
      // of reaching the error path with the flag on.
      mDisplayWarning = false;

      return this;
   }

   /**
    * Helpers
    */

   public ViewWrapper get(int id) {
      // Hands the id lookup to the helper built over this wrapper's view.
      return getViewHelper().get(id);
   }

   public View findViewById(int id) {
      return getViewHelper().findViewById(id);
   }

   /**
    * AdapterViews
    */
   public ViewWrapper setAdapter(Adapter adapter) {
      // Any AdapterView qualifies, such as ListView or Spinner. Anything else, including a null
      // view, is reported under the name "setAdapter".
      if (mView instanceof AdapterView<?>) {
         ((AdapterView) mView).setAdapter(adapter);
      }
      else {
         displayError("setAdapter");
      }

      return this;
   }

   public Adapter getAdapter() {
      // Defaults to null, so callers cannot tell a non-AdapterView apart from an AdapterView that
      // has no adapter set.
      Adapter adapter = null;
      if (mView instanceof AdapterView<?>) {
         adapter = ((AdapterView<?>) mView).getAdapter();
      }
      else {
         displayError("getAdapter");
      }

      return adapter;
   }

   /**
    * TextView
    */
   public ViewWrapper setText(int resid) {
      // The int overload takes a string resource id, while the CharSequence overload below sets
      // literal text. Both report the same method name on mismatch.
      if (mView instanceof TextView) {
         ((TextView) mView).setText(resid);
      }
      else {
         displayError("setText");
      }

      return this;
   }

   public ViewWrapper setText(CharSequence text) {
      if (mView instanceof TextView) {
         ((TextView) mView).setText(text);
      }
      else {
         displayError("setText");
      }

      return this;
   }

   public CharSequence getText() {
      // Null is returned when the view is not a TextView, so callers should check the result
      // before using it.
      CharSequence text = null;
      if (mView instanceof TextView) {
         text = ((TextView) mView).getText();
      }
      else {
         displayError("getText");
      }

      return text;
   }

   public ViewWrapper setMovementMethod(MovementMethod movement) {
      if (mView instanceof TextView) {
         ((TextView) mView).setMovementMethod(movement);
      }
      else {
         displayError("setMovementMethod");
      }

      return this;
   }

   public ViewWrapper setTextFromHTML(String textHtml) {
      if (mView instanceof TextView) {
         TextView txtView = (TextView) mView;
         // Html.fromHtml turns the markup into styled spanned text, so tags such as anchors become
         // spans instead of showing as raw text.
         txtView.setText(Html.fromHtml(textHtml));
         // Set after the text so that link spans react to taps. Without LinkMovementMethod the
         // links are drawn but do nothing when touched.
         txtView.setMovementMethod(LinkMovementMethod.getInstance());
      }
      else {
         displayError("setTextFromHTML");
      }

      return this;
   }

   /**
    * OnItemClickListener
    */
   public ViewWrapper setOnItemClickListener(AdapterView.OnItemClickListener l) {
      // Only an AdapterView has item clicks. Views that accept only plain clicks should use
      // setOnClickListener below.
      if (mView instanceof AdapterView) {
         ((AdapterView<?>) mView).setOnItemClickListener(l);
      }
      else {
         displayError("setOnItemClickListener");
      }

      return this;
   }

   /**
    * OnClickListener
    */
   public ViewWrapper setOnClickListener(View.OnClickListener l) {
      // The listener and state methods from here on apply to any View, so a non-null check is the
      // only guard.
      if (mView != null) {
         mView.setOnClickListener(l);
      }
      else {
         displayError("setOnClickListener");
      }

      return this;
   }

   /**
    * OnLongClickListener
    */
   public ViewWrapper setOnLongClickListener(View.OnLongClickListener l) {
      if (mView != null) {
         mView.setOnLongClickListener(l);
      }
      else {
         displayError("setOnLongClickListener");
      }

      return this;
   }

   /**
    * OnTouchListener
    */
   public ViewWrapper setOnTouchListener(View.OnTouchListener l) {
      if (mView != null) {
         mView.setOnTouchListener(l);
      }
      else {
         displayError("setOnTouchListener");
      }

      return this;
   }

   /**
    * OnKeyListener
    */
   public ViewWrapper setOnKeyListener(View.OnKeyListener l) {
      if (mView != null) {
         mView.setOnKeyListener(l);
      }
      else {
         displayError("setOnKeyListener");
      }

      return this;
   }

   /**
    * setEnabled
    */   
   public ViewWrapper setEnabled(boolean enabled) {
      if (mView != null) {
         mView.setEnabled(enabled);
      }
      else {
         displayError("setEnabled");
      }

      return this;
   }

   public ViewWrapper setEnable() {
      // setEnabled already returns this, so returning this here hands back the same object.
      setEnabled(true);
      return this;
   }

   /**
    * isEnabled
    */   
   public boolean isEnabled() {
      // A missing view yields false, which looks the same as a disabled view.
      boolean enabled = false;
      if (mView != null) {
         enabled = mView.isEnabled();
      }
      else {
         displayError("isEnabled");
      }

      return enabled;
   }

   public ViewWrapper setDisable() {
      setEnabled(false);
      return this;
   }

   /**
    * Selected
    */
   public ViewWrapper setSelected(boolean select) {
      if (mView != null) {
         mView.setSelected(select);
      }
      else {
         displayError("setSelected");
      }

      return this;
   }

   public ViewWrapper setSelected() {
      // Shorthand for setSelected(true). setUnselected below passes false.
      return setSelected(true);
   }

   public ViewWrapper setUnselected() {
      return setSelected(false);
   }

   /**
    * Progress
    */
   public ViewWrapper setProgress(int progress) {
      // The int overload sets an absolute value. A call such as setProgress(1) picks this overload
      // and sets progress 1, not a full bar.
      if (mView instanceof ProgressBar) {
         ((ProgressBar) mView).setProgress(progress);
      }
      else {
         displayError("setProgress");
      }

      return this;
   }

   /**
    * 
    * @param progressPerCent The progress as a fraction of the maximum (0 to 1)
    * @return this wrapper
    */
   public ViewWrapper setProgress(double progressPerCent) {
      // Pass a double literal, for example 1.0, to reach this fractional overload.
      if (mView instanceof ProgressBar) {
         ProgressBar pb = (ProgressBar) mView;
         int max = pb.getMax();

         // Scales the fraction by the bar's current max and rounds to the nearest step. With max
         // 100 and 0.456, the product 45.6 rounds to 46. Math.round on a double returns a long, so
         // the cast narrows it back to int.
         int progress = (int) Math.round(max * progressPerCent);
         pb.setProgress(progress);
      }
      else {
         displayError("setProgress");
      }

      return this;
   }

   /**
    * View
    */
   public ViewWrapper setAnimation(Animation animation) {
      if (mView != null) {
         // setAnimation only attaches the animation, while startAnimation below also starts it
         // right away.
         mView.setAnimation(animation);
      }
      else {
         displayError("setAnimation");
      }

      return this;
   }

   public ViewWrapper startAnimation(Animation animation) {
      if (mView != null) {
         mView.startAnimation(animation);
      }
      else {
         displayError("startAnimation");
      }

      return this;
   }

   public ViewWrapper setVisibility(int visibility) {
      if (mView != null) {
         mView.setVisibility(visibility);
      }
      else {
         displayError("setVisibility");
      }

      return this;
   }

   public ViewWrapper setVisible() {
      // VISIBLE shows the view. INVISIBLE hides it but keeps its layout space, and GONE hides it
      // and frees that space.
      return setVisibility(View.VISIBLE);
   }

   public ViewWrapper setInvisible() {
      return setVisibility(View.INVISIBLE);
   }

   public ViewWrapper setVisibilityGone() {
      return setVisibility(View.GONE);
   }

   /**
    * CompoundDrawables
    */
   public ViewWrapper setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
      // The drawables given to setCompoundDrawables need their bounds set already. The
      // WithIntrinsicBounds overloads below size each drawable from its intrinsic dimensions.
      if (mView instanceof TextView) {
         ((TextView) mView).setCompoundDrawables(left, top, right, bottom);
      }
      else {
         displayError("setCompoundDrawables");
      }

      return this;
   }

   public ViewWrapper setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
      // This overload takes drawable resource ids, where 0 leaves that side empty.
      if (mView instanceof TextView) {
         ((TextView) mView).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
      }
      else {
         displayError("setCompoundDrawablesWithIntrinsicBounds");
      }

      return this;
   }

   public ViewWrapper setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
      if (mView instanceof TextView) {
         ((TextView) mView).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
      }
      else {
         displayError("setCompoundDrawablesWithIntrinsicBounds");
      }

      return this;
   }

   /**
    * Checkable
    */
   public ViewWrapper setChecked(boolean checked) {
      // Any Checkable view works here, such as a CheckBox, and the same holds for isChecked and
      // toggle below.
      if (mView instanceof Checkable) {
         ((Checkable) mView).setChecked(checked);
      }
      else {
         displayError("setChecked");
      }

      return this;
   }

   public boolean isChecked() {
      // Defaults to false when the view is not Checkable, which looks the same as an unchecked
      // view.
      boolean checked = false;
      if (mView instanceof Checkable) {
         checked = ((Checkable) mView).isChecked();
      }
      else {
         displayError("isChecked");
      }

      return checked;
   }

   public ViewWrapper toggle() {
      if (mView instanceof Checkable) {
         ((Checkable) mView).toggle();
      }
      else {
         displayError("toggle");
      }

      return this;
   }

   /**
    * CompoundButton
    */
   public ViewWrapper setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
      // Needs CompoundButton, which is narrower than Checkable, so a Checkable view that is not a
      // CompoundButton can be checked but cannot take this listener.
      if (mView instanceof CompoundButton) {
         ((CompoundButton) mView).setOnCheckedChangeListener(listener);
      }
      else {
         displayError("setOnCheckedChangeListener");
      }

      return this;
   }

   /**
    * ImageView
    */
   public ViewWrapper setImageResource(int resId) {
      // The plain ImageView setters accept any ImageView, but the URL loaders below need an
      // ImageViewInterface.
      if (mView instanceof ImageView) {
         ((ImageView) mView).setImageResource(resId);
      }
      else {
         displayError("setImageResource");
      }

      return this;
   }

   public ViewWrapper setImageURI(Uri uri) {
      if (mView instanceof ImageView) {
         ((ImageView) mView).setImageURI(uri);
      }
      else {
         displayError("setImageURI");
      }

      return this;
   }

   public ViewWrapper setImageURL(String url) {
      // Goes through startLoading without a background cache lookup, so a mismatch is reported as
      // "startLoading", not "setImageURL".
      return startLoading(url, false);
   }

   public ViewWrapper setImageURL(String url, boolean cacheInBackground) {
      // Same as the one-argument form, but cacheInBackground is passed as the
      // retrieve-from-cache-in-background flag.
      return startLoading(url, cacheInBackground);
   }

   public ViewWrapper setImageDrawable(Drawable drawable) {
      if (mView instanceof ImageView) {
         ((ImageView) mView).setImageDrawable(drawable);
      }
      else {
         displayError("setImageDrawable");
      }

      return this;
   }

   public ViewWrapper setImageBitmap(Bitmap bm) {
      if (mView instanceof ImageView) {
         ((ImageView) mView).setImageBitmap(bm);
      }
      else {
         displayError("setImageBitmap");
      }

      return this;
   }

   /**
    * Background
    */
   public ViewWrapper setBackgroundColor(int color) {
      if (mView != null) {
         mView.setBackgroundColor(color);
      }
      else {
         displayError("setBackgroundColor");
      }

      return this;
   }

   public ViewWrapper setBackgroundResource(int resid) {
      if (mView != null) {
         mView.setBackgroundResource(resid);
      }
      else {
         displayError("setBackgroundResource");
      }

      return this;
   }

   public ViewWrapper setBackgroundDrawable(Drawable d) {
      if (mView != null) {
         mView.setBackgroundDrawable(d);
      }
      else {
         displayError("setBackgroundDrawable");
      }

      return this;
   }

   /**
    * Padding
    */
   public ViewWrapper setPadding(int left, int top, int right, int bottom) {
      if (mView != null) {
         mView.setPadding(left, top, right, bottom);
      }
      else {
         displayError("setPadding");
      }

      return this;
   }

   /**
    * LayoutParams
    */
   public ViewGroup.LayoutParams getLayoutParams() {
      // Null is returned either when there is no view or when the view has no layout params yet.
      ViewGroup.LayoutParams layoutParams = null;
      if (mView != null) {
         layoutParams = mView.getLayoutParams();
      }
      else {
         displayError("getLayoutParams");
      }

      return layoutParams;
   }

   public ViewWrapper setLayoutParams(ViewGroup.LayoutParams params) {
      if (mView != null) {
         mView.setLayoutParams(params);
      }
      else {
         displayError("setLayoutParams");
      }

      return this;
   }

   /**
    * ImageViewInterface
    */
   public ViewWrapper setDefaultImageResource(int res) {
      // The methods from here to the end of the loaders forward to the ImageViewInterface only
      // when the view implements it.
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).setDefaultImageResource(res);
      }
      else {
         displayError("setDefaultImageResource");
      }

      return this;
   }

   public ViewWrapper setDefaultImageResource(int res, boolean updateCurrentImage) {
      // updateCurrentImage is passed through unchanged, so its effect depends on the view's own
      // implementation.
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).setDefaultImageResource(res, updateCurrentImage);
      }
      else {
         displayError("setDefaultImageResource");
      }

      return this;
   }

   public ViewWrapper setListener(ImageViewListener listener) {
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).setListener(listener);
      }
      else {
         displayError("setListener");
      }

      return this;
   }

   public ViewWrapper resetImageToDefault() {
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).resetImageToDefault();
      }
      else {
         displayError("resetImageToDefault");
      }

      return this;
   }

   public ViewWrapper cancelLoading() {
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).cancelLoading();
      }
      else {
         displayError("cancelLoading");
      }

      return this;
   }

   public ViewWrapper startLoading(String url, boolean retrieveFromCacheInBg) {
      // Each of the three startLoading overloads forwards its extra arguments unchanged and
      // reports the same name on mismatch.
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).startLoading(url, retrieveFromCacheInBg);
      }
      else {
         displayError("startLoading");
      }

      return this;
   }

   public ViewWrapper startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey) {
      // Adds cacheImageKey to the arguments passed through to the view's loader.
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).startLoading(url, retrieveFromCacheInBg, cacheImageKey);
      }
      else {
         displayError("startLoading");
      }

      return this;
   }

   public ViewWrapper startLoading(String url, boolean retrieveFromCacheInBg, String cacheImageKey, boolean forceRestoreDefaultImage) {
      // Adds forceRestoreDefaultImage to the arguments passed through to the view's loader.
      if (mView instanceof ImageViewInterface) {
         ((ImageViewInterface) mView).startLoading(url, retrieveFromCacheInBg, cacheImageKey, forceRestoreDefaultImage);
      }
      else {
         displayError("startLoading");
      }

      return this;
   }

   @Override
   public boolean equals(Object o) {
      // A wrapper with no view is never equal to anything, not even another wrapper with no view.
      if (mView == null) {
         return false;
      }

      if (o instanceof ViewWrapper) {
         // Compares by the wrapped views, so two wrappers made separately around one view are
         // equal.
         return mView.equals(((ViewWrapper) o).getView());
      }
      else if (o instanceof View) {
         // Lets a wrapper be matched directly against a bare View.
         return mView.equals(o);
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Follows equals: wrappers of the same view hash alike. With no view it falls back to the
      // object's own hash, which fits equals returning false in that case.
      return mView != null ? mView.hashCode() : super.hashCode();
   }

   @Override
   public String toString() {
      // Delegates to the view so that logs show the widget rather than the wrapper.
      return mView != null ? mView.toString() : super.toString();
   }

   private void displayError(String methodName) {
      // Does nothing while warnings are off, so withoutWarning silences every mismatch path above.
      if (mDisplayWarning) {
         if (mView != null) {
            String viewClassName = mView.getClass().getSimpleName();
         }
      }
   }

}
