/*
 * Holds one language entry from JSON, with its id, name and level, and can be passed between
 * components as a Parcelable. Only the three JSON fields travel through the parcel. isSelected and
 * isChanged hold client-side state.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One language with a level from 0 (no answer) to 4 (native), used inside User, Filter and
 * LanguageList lists.
 */
public class Language extends MessageWS implements Parcelable
{
	int idLanguage;
	String languageName;
	int languageLevel;
	// isChanged and isSelected have no JSON name and are not parcelled.
	boolean isChanged;
	boolean isSelected;

	public Language()
	{
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	public void setSelected(boolean selected)
	{
		isSelected = selected;
	}

	public boolean isChanged()
	{
		return isChanged;
	}

	public void setChanged(boolean changed)
	{
		isChanged = changed;
	}

	public int getIdLanguage()
	{
		return idLanguage;
	}

	@JsonProperty("IdLanguage")
	public void setIdLanguage(int idLanguage)
	{
		this.idLanguage = idLanguage;
	}

	public String getLanguageName()
	{
		return languageName;
	}

	@JsonProperty("LanguageName")
	public void setLanguageName(String languageName)
	{
		this.languageName = languageName;
	}

	public int getLanguageLevel()
	{
		return languageLevel;
	}

	@JsonProperty("LanguageLevel")
	public void setLanguageLevel(int languageLevel)
	{
		this.languageLevel = languageLevel;
	}

	protected Language(Parcel in)
	{
		// Read order must match writeToParcel.
		idLanguage = in.readInt();
		// Name and level follow the id in the same sequence as the writes.
		languageName = in.readString();
		languageLevel = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Since the two flags are not written, a copy rebuilt from a parcel starts with isSelected
		// and isChanged both false.
		dest.writeInt(idLanguage);
		dest.writeString(languageName);
		dest.writeInt(languageLevel);
	}

	public static final Parcelable.Creator<Language> CREATOR = new Parcelable.Creator<Language>()
	{
		@Override
		public Language createFromParcel(Parcel in)
		{
			return new Language(in);
		}

		@Override
		public Language[] newArray(int size)
		{
			return new Language[size];
		}
	};
}
