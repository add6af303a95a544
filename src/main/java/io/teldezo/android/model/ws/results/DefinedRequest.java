/*
 * Holds a request record with its own id, an organization id and custom text, filled from JSON
 * through the annotated setters and passed between components as a Parcel. The parcel content is
 * three values in a fixed order: request id, organization id, then custom text. The Parcel
 * constructor reads them back in that same order.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

public class DefinedRequest extends HobbyList implements Parcelable{

	private int idDefinedRequest;
	private int idOrganization;
	private String customRequest;

	public int getIdDefinedRequest() {
		return idDefinedRequest;
	}

	@JsonProperty("IdDefinedRequest")
	public void setIdDefinedRequest(int idDefinedRequest) {
		this.idDefinedRequest = idDefinedRequest;
	}

	public int getIdOrganization() {
		return idOrganization;
	}

	/**
	 * The JSON key for the organization id is "Organization_IdOrganization", not "IdOrganization";
	 * if this annotation does not match the key, the id stays at its default of 0 after parsing.
	 */
	@JsonProperty("Organization_IdOrganization")
	public void setIdOrganization(int idOrganization) {
		this.idOrganization = idOrganization;
	}

	public String getCustomRequest() {
		return customRequest;
	}

	@JsonProperty("CustomRequest")
	public void setCustomRequest(String customRequest) {
		this.customRequest = customRequest;
	}


	public DefinedRequest() {

	}

	protected DefinedRequest(Parcel in) {
		idDefinedRequest = in.readInt();
		idOrganization = in.readInt();
		customRequest = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(idDefinedRequest);
		dest.writeInt(idOrganization);
		dest.writeString(customRequest);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<DefinedRequest> CREATOR = new Parcelable.Creator<DefinedRequest>() {
		@Override
		public DefinedRequest createFromParcel(Parcel in) {
			return new DefinedRequest(in);
		}

		@Override
		public DefinedRequest[] newArray(int size) {
			return new DefinedRequest[size];
		}
	};

}
