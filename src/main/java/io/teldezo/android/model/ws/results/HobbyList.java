/*
 * Wraps the hobby list returned under the JSON key Hobbies and makes it Parcelable. A presence
 * byte before the list lets null and empty survive a round trip separately; each element is
 * written and read through Hobby's own parcel code.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings({"unused"})
public class HobbyList extends MessageWS implements Parcelable {

  List<Hobby> hobbyList;

  public HobbyList() {
  }

  public List<Hobby> getHobbyList() {
    return hobbyList;
  }

  // Binds the JSON key Hobbies to this field; the list reference is stored without copying.
  @JsonProperty("Hobbies") public void setHobbyList(List<Hobby> hobbyList) {
    this.hobbyList = hobbyList;
  }

  //<editor-fold desc="Implementation Parcelable">
  protected HobbyList(Parcel in) {
    // 0x01 means writeToParcel wrote a list next; any other byte leaves hobbyList null.
    if (in.readByte() == 0x01) {
      hobbyList = new ArrayList<Hobby>();
      in.readList(hobbyList, Hobby.class.getClassLoader());
    } else {
      hobbyList = null;
    }
  }

  public static final Parcelable.Creator<HobbyList> CREATOR = new Parcelable.Creator<HobbyList>() {
    @Override public HobbyList createFromParcel(Parcel in) {
      return new HobbyList(in);
    }

    @Override public HobbyList[] newArray(int size) {
      return new HobbyList[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  // Writes 0x00 alone for a null list, or 0x01 followed by the list, which the Parcel constructor
  // reads back in that order.
  @Override public void writeToParcel(Parcel dest, int flags) {
    if (hobbyList == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeList(hobbyList);
    }
  }
  //</editor-fold>
}
