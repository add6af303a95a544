/*
 * Models a country filled from JSON through the annotated setters (IdCountry, ShortName,
 * Alpha2Code, Alpha3Code, NumericCode) and copies the same five values into and out of an Android
 * Parcel. The Parcel constructor must read the fields in exactly the order writeToParcel writes
 * them: an int, three strings, then an int. Any reordering shifts every later value.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class Country extends MessageWS implements Parcelable {

	int idCountry;
	String shortName;
	String Alpha2Code;
	String Alpha3Code;
	int NumericCode;

	public Country() {
	}

	/**
	 * Builds a country in code rather than from JSON; no argument is checked, so null strings are
	 * stored as given.
	 */
	public Country(int idCountry, String shortName, String alpha2Code,
			String alpha3Code, int numericCode) {
		this.idCountry = idCountry;
		this.shortName = shortName;
		Alpha2Code = alpha2Code;
		Alpha3Code = alpha3Code;
		NumericCode = numericCode;
	}

	public int getIdCountry() {
		return idCountry;
	}

	@JsonProperty("IdCountry")
	public void setIdCountry(int idCountry) {
		this.idCountry = idCountry;
	}

	public String getShortName() {
		return shortName;
	}

	@JsonProperty("ShortName")
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getAlpha2Code() {
		return Alpha2Code;
	}

	@JsonProperty("Alpha2Code")
	public void setAlpha2Code(String alpha2Code) {
		Alpha2Code = alpha2Code;
	}

	public String getAlpha3Code() {
		return Alpha3Code;
	}

	@JsonProperty("Alpha3Code")
	public void setAlpha3Code(String alpha3Code) {
		Alpha3Code = alpha3Code;
	}

	public int getNumericCode() {
		return NumericCode;
	}

	@JsonProperty("NumericCode")
	public void setNumericCode(int numericCode) {
		NumericCode = numericCode;
	}

	protected Country(Parcel in) {
		idCountry = in.readInt();
		shortName = in.readString();
		Alpha2Code = in.readString();
		Alpha3Code = in.readString();
		NumericCode = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in the Parcel constructor, so a new field has to
		// be appended in both places.
		dest.writeInt(idCountry);
		dest.writeString(shortName);
		dest.writeString(Alpha2Code);
		dest.writeString(Alpha3Code);
		dest.writeInt(NumericCode);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};
}
