/*
 * Holds the language list bound from the "Languages" JSON property and carries it between Android
 * components as a Parcelable. In the parcel a presence byte comes first (0x01 means a list
 * follows, 0x00 means null), then the list itself, so the reading constructor must consume data in
 * exactly the order writeToParcel writes it.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class LanguageList extends MessageWS implements Parcelable
{

	List<Language> languageList;


	public LanguageList()
	{

	}

	public List<Language> getLanguageList()
	{
		return languageList;
	}

	@JsonProperty("Languages")
	public void setLanguageList(List<Language> languageList)
	{
		this.languageList = languageList;
	}


	protected LanguageList(Parcel in)
	{
		// A zero flag restores null rather than an empty list, so a null list stays null after the
		// round trip while an empty list comes back empty.
		if (in.readByte() == 0x01)
		{
			languageList = new ArrayList<Language>();
			in.readList(languageList, Language.class.getClassLoader());
		}
		else
		{
			languageList = null;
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
		if (languageList == null)
		{
			dest.writeByte((byte) (0x00));
		}
		else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(languageList);
		}
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<LanguageList> CREATOR = new Parcelable.Creator<LanguageList>()
	{
		@Override
		public LanguageList createFromParcel(Parcel in)
		{
			return new LanguageList(in);
		}

		@Override
		public LanguageList[] newArray(int size)
		{
			return new LanguageList[size];
		}
	};
}
