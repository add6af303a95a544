/*
 * Wraps the list of defined requests found under the JSON key "Requests" and moves it through
 * Android Parcels. writeToParcel writes a presence byte, either 0x01 followed by the list or 0x00
 * alone, and the Parcel constructor mirrors that, so a null list survives the round trip as null.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Defined Request List Web Service class
 */
public class DefinedRequestList extends MessageWS implements Parcelable {
    List<DefinedRequest> definedRequestList;

    public DefinedRequestList() {
    }

    public List<DefinedRequest> getDefinedRequestList() {
        return definedRequestList;
    }

    @JsonProperty("Requests")
    public void setDefinedRequestList(List<DefinedRequest> definedRequestList) {
        this.definedRequestList = definedRequestList;
    }

    protected DefinedRequestList(Parcel in) {
        if (in.readByte() == 0x01) {
            definedRequestList = new ArrayList<DefinedRequest>();
            // Entries are read back with DefinedRequest's class loader so readList can find the
            // class when rebuilding each entry; a non-null empty list comes back as an empty
            // ArrayList.
            in.readList(definedRequestList, DefinedRequest.class.getClassLoader());
        } else {
            definedRequestList = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, a list of two requests writes 0x01 and then the two entries, while a null
        // list writes only 0x00.
        if (definedRequestList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(definedRequestList);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DefinedRequestList> CREATOR = new Parcelable.Creator<DefinedRequestList>() {
        @Override
        public DefinedRequestList createFromParcel(Parcel in) {
            return new DefinedRequestList(in);
        }

        @Override
        public DefinedRequestList[] newArray(int size) {
            return new DefinedRequestList[size];
        }
    };
}
