/*
 * Holds the categories read from the JSON "Categories" field and carries them through Android
 * Parcels. The parcel form is a one-byte presence flag, followed by the list only when it is
 * non-null, so a null list is still null after a round trip rather than becoming empty.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Category Web Service class;
 */
public class CategoryList extends MessageWS implements Parcelable {
	List<Category> categoryList;

	public CategoryList() {
	}

	public List<Category> getCategoryList() {
		return categoryList;
	}

	@JsonProperty("Categories")
	public void setCategoryList(List<Category> categoryList) {
		this.categoryList = categoryList;
	}

	protected CategoryList(Parcel in) {
		// The flag written by writeToParcel decides whether a list follows; reading a list when
		// only 0x00 was written would misread the parcel.
		if (in.readByte() == 0x01) {
			categoryList = new ArrayList<Category>();
			in.readList(categoryList, Category.class.getClassLoader());
		} else {
			categoryList = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (categoryList == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(categoryList);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<CategoryList> CREATOR = new Parcelable.Creator<CategoryList>() {
		@Override
		public CategoryList createFromParcel(Parcel in) {
			return new CategoryList(in);
		}

		@Override
		public CategoryList[] newArray(int size) {
			return new CategoryList[size];
		}
	};
}
