/*
 * Wraps an object with three flags: whether it is selected, and whether it sits just before or
 * just after the selected item. SelectListHelper builds these through the no-argument constructor
 * followed by setActualObject. It then rewrites all three flags on every selection change.
 * Equality and hashing follow the wrapped object, so two wrappers around equal objects are equal.
 */
package io.teldezo.android.utils.listview;

/**
 * Small wrapper to say if this object is selected, before selected or after selected.
 *
 * To use if you want to process an extern business object in a "non-intrusive" way.
 *
 * @see SelectListHelper
 */
public class SelectItemListWrapper<T> {
    private T mActualObject;
    private boolean selected = false;
    private boolean isBeforeSelected = false;
    private boolean isAfterSelected = false;

    public SelectItemListWrapper() {
       super();
    }

    public SelectItemListWrapper(T actualObject) {
        mActualObject = actualObject;
    }

    public T getActualObject() {
        return mActualObject;
    }

    public void setActualObject(T actualObject) {
        this.mActualObject = actualObject;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isBeforeSelected() {
        return this.isBeforeSelected;
    }

    public void setBeforeSelected(boolean isBeforeSelected) {
        this.isBeforeSelected = isBeforeSelected;
    }

    public boolean isAfterSelected() {
        return this.isAfterSelected;
    }

    public void setAfterSelected(boolean isAfterSelected) {
        this.isAfterSelected = isAfterSelected;
    }

    // Conveniences methods

    @Override
    public String toString() {
        return (mActualObject != null) ? mActualObject.toString() : super.toString();
    }

    @Override
    public boolean equals(Object o) {
        // The && is evaluated before ?:, so the wrapped object's equals is used only when this
        // wrapper holds an object and o is a wrapper. An empty wrapper falls back to identity, so
        // two empty wrappers are unequal.
        return (mActualObject != null) && (o instanceof SelectItemListWrapper) ? mActualObject.equals(((SelectItemListWrapper) o).getActualObject()) : super.equals(o);
    }

    @Override
    public int hashCode() {
        return (mActualObject != null) ? mActualObject.hashCode() : super.hashCode();
    }
}
