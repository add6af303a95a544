/*
 * Models one hobby entry from the web service: an id, a name, a description, a level range and a
 * frequency, filled through Jackson-annotated setters. It is parceled field by field so lists of
 * hobbies, such as the ones inside Filter and HobbyList, can be passed in a Parcel. The isChanged
 * and isSelected flags are plain local state, set and read through their accessors.
 */
package io.teldezo.android.model.ws.results;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings({"unused"})
public class Hobby extends MessageWS implements Parcelable {

  // hobbyLevel and hobbyLevelTo give the low and high ends of a level range; Filter.getHobbyText
  // prints a single level when the two are equal.
  int idHobby;
  String hobbyName;
  String hobbyDescription;
  int hobbyLevel;
  int hobbyLevelTo;
  int hobbyFrequency;
  // Neither flag is written by writeToParcel, so a Hobby rebuilt from a Parcel always has both set
  // to false.
  boolean isChanged;
  boolean isSelected;


  // Gives Jackson a no-argument constructor to instantiate before it applies the JSON setters.
  public Hobby() {

  }

  public boolean isSelected() {
    return isSelected;
  }

  public void setSelected(boolean selected) {
    isSelected = selected;
  }

  public boolean isChanged() {
    return isChanged;
  }

  public void setChanged(boolean changed) {
    isChanged = changed;
  }

  public int getIdHobby() {
    return idHobby;
  }

  @JsonProperty("IdHobby") public void setIdHobby(int idHobby) {
    this.idHobby = idHobby;
  }

  public int getHobbyLevel() {
    return hobbyLevel;
  }

  @JsonProperty("HobbyLevel") public void setHobbyLevel(int hobbyLevel) {
    this.hobbyLevel = hobbyLevel;
  }

  public String getHobbyName() {
    return hobbyName;
  }

  @JsonProperty("HobbyName") public void setHobbyName(String hobbyName) {
    this.hobbyName = hobbyName;
  }

  public String getHobbyDescription() {
    return hobbyDescription;
  }

  @JsonProperty("HobbyDescription") public void setHobbyDescription(String hobbyDescription) {
    this.hobbyDescription = hobbyDescription;
  }

  public int getHobbyFrequency() {
    return hobbyFrequency;
  }

  @JsonProperty("HobbyFrequency") public void setHobbyFrequency(int hobbyFrequency) {
    this.hobbyFrequency = hobbyFrequency;
  }

  //<editor-fold desc="Implementation Parcelable">
  protected Hobby(Parcel in) {
    // The reads must follow the exact order in writeToParcel: id, name, description, level,
    // levelTo, frequency.
    idHobby = in.readInt();
    hobbyName = in.readString();
    hobbyDescription = in.readString();
    hobbyLevel = in.readInt();
    hobbyLevelTo = in.readInt();
    hobbyFrequency = in.readInt();
  }

  public static final Parcelable.Creator<Hobby> CREATOR = new Parcelable.Creator<Hobby>() {
    @Override public Hobby createFromParcel(Parcel in) {
      return new Hobby(in);
    }

    @Override public Hobby[] newArray(int size) {
      return new Hobby[size];
    }
  };

  public int getHobbyLevelTo() {
    return hobbyLevelTo;
  }

  @JsonProperty("HobbyLevelTo") public void setHobbyLevelTo(int hobbyLevelTo) {
    this.hobbyLevelTo = hobbyLevelTo;
  }

  // Returns 0 because no file descriptors are written.
  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(idHobby);
    dest.writeString(hobbyName);
    dest.writeString(hobbyDescription);
    dest.writeInt(hobbyLevel);
    dest.writeInt(hobbyLevelTo);
    dest.writeInt(hobbyFrequency);
  }
  //</editor-fold>
}
