/*
 * Holds a hobby category tree, filled from JSON through the capitalised property setters and
 * passed between Android components as a Parcelable. Subcategories nest as further Category
 * objects, so both JSON reading and parcelling go down the whole tree.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One hobby category; a null or empty subCategories list marks a leaf.
 */
public class Category extends MessageWS implements Parcelable
{
	int idCategory;
	String categoryName;
	List<Category> subCategories;

	public Category()
	{
	}

	public int getIdCategory()
	{
		return idCategory;
	}

	@JsonProperty("IdCategory")
	public void setIdCategory(int idCategory)
	{
		this.idCategory = idCategory;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	@JsonProperty("CategoryName")
	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	public List<Category> getSubCategories()
	{
		return subCategories;
	}

	@JsonProperty("SubCategories")
	public void setSubCategories(List<Category> subCategories)
	{
		this.subCategories = subCategories;
	}

	protected Category(Parcel in)
	{
		// The read order must match writeToParcel: id, name, flag byte, then the list.
		idCategory = in.readInt();
		categoryName = in.readString();
		// 0x01 means a list follows, 0x00 means null.
		if (in.readByte() == 0x01)
		{
			subCategories = new ArrayList<Category>();
			// Each element is rebuilt through CREATOR, so nested subcategories are read
			// recursively.
			in.readList(subCategories, Category.class.getClassLoader());
		}
		else
		{
			subCategories = null;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(idCategory);
		dest.writeString(categoryName);
		// The flag byte keeps null apart from an empty list, so an empty list comes back empty and
		// not null.
		if (subCategories == null)
		{
			dest.writeByte((byte) (0x00));
		}
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(subCategories);
		}
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>()
	{
		@Override
		public Category createFromParcel(Parcel in)
		{
			return new Category(in);
		}

		@Override
		public Category[] newArray(int size)
		{
			return new Category[size];
		}
	};
}
