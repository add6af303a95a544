/*
 * Holds a user's search filter as received from the web service and turns its settings into
 * display strings. Jackson fills the fields through the annotated setters, each of which maps one
 * JSON key. The object can then pass between Android components as a Parcelable, where the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Most criteria are
 * groups of int flags compared against 1 and 0. The get...Text methods join the localized labels
 * of the flags set to 1 with ", ", and fall back to a catch-all label when the group's All flag is
 * 1 or nothing applies.
 */
package io.teldezo.android.model.ws.results;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.teldezo.android.R;
import io.teldezo.android.helpers.AttributeConverter;
import io.teldezo.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

@SuppressWarnings({"unused"})
public class Filter implements Parcelable {

  // Free text copied straight from the JSON key UserDescription; it may be null, and writeString
  // and readString carry a null through a Parcel as null.
  String userDescription;
  // Each criterion from here to reasonChat is a group of flags with an All member. The text
  // getters treat only the value 1 as set, so a group's All flag at 1, or every specific flag at
  // 0, means no restriction for that criterion.
  int genderAll;
  int genderMale;
  int genderFemale;
  // ageFrom and ageTo are stored and parceled as given; nothing here checks that ageFrom is not
  // greater than ageTo.
  int ageFrom;
  int ageTo;
  int drinkingAll;
  int drinkingNo;
  int drinkingSocially;
  int drinkingOften;
  int smokingAll;
  int smokingNo;
  int smokingOccasionally;
  int smokingOften;
  int fitnessLevelAll;
  int fitnessLevelExcellent;
  int fitnessLevelGood;
  int fitnessLevelAverage;
  int fitnessLevelFair;
  int fitnessLevelPoor;
  int reasonAll;
  int reasonSportPartner;
  int reasonFriend;
  int reasonRelationship;
  int reasonChat;
  // Passed through unchanged; none of the text getters reads maxRange.
  int maxRange;
  int photoAll;
  int photoYes;
  int photoNo;
  // Like onlyFavourites, this flag is only carried through JSON and the Parcel; the text getters
  // ignore it, and getHobbyText lists whatever is in hobbies regardless of its value.
  int allHobbiesSelected;
  int onlyFavourites;
  // Either list may be null, for example when the JSON omits the key. The Parcel format keeps null
  // apart from an empty list, and getHobbyText treats both as having no hobbies.
  List<Language> languages;
  List<Hobby> hobbies;

  // Jackson needs this no-argument constructor to create the bean before it calls the annotated
  // setters.
  public Filter() {
  }

  public String getUserDescription() {
    return userDescription;
  }

  // Only the setters carry @JsonProperty, which binds each PascalCase JSON key to its field for
  // deserialization.
  @JsonProperty("UserDescription") public void setUserDescription(String userDescription) {
    this.userDescription = userDescription;
  }

  public int getGenderAll() {
    return genderAll;
  }

  @JsonProperty("GenderAll") public void setGenderAll(int genderAll) {
    this.genderAll = genderAll;
  }

  public int getGenderMale() {
    return genderMale;
  }

  @JsonProperty("GenderMale") public void setGenderMale(int genderMale) {
    this.genderMale = genderMale;
  }

  public int getGenderFemale() {
    return genderFemale;
  }

  @JsonProperty("GenderFemale") public void setGenderFemale(int genderFemale) {
    this.genderFemale = genderFemale;
  }

  public int getAgeFrom() {
    return ageFrom;
  }

  @JsonProperty("AgeFrom") public void setAgeFrom(int ageFrom) {
    this.ageFrom = ageFrom;
  }

  public int getAgeTo() {
    return ageTo;
  }

  @JsonProperty("AgeTo") public void setAgeTo(int ageTo) {
    this.ageTo = ageTo;
  }

  public int getDrinkingAll() {
    return drinkingAll;
  }

  @JsonProperty("DrinkingAll") public void setDrinkingAll(int drinkingAll) {
    this.drinkingAll = drinkingAll;
  }

  public int getDrinkingNo() {
    return drinkingNo;
  }

  @JsonProperty("DrinkingNo") public void setDrinkingNo(int drinkingNo) {
    this.drinkingNo = drinkingNo;
  }

  public int getDrinkingSocially() {
    return drinkingSocially;
  }

  @JsonProperty("DrinkingSocially") public void setDrinkingSocially(int drinkingSocially) {
    this.drinkingSocially = drinkingSocially;
  }

  public int getDrinkingOften() {
    return drinkingOften;
  }

  @JsonProperty("DrinkingOften") public void setDrinkingOften(int drinkingOften) {
    this.drinkingOften = drinkingOften;
  }

  public int getSmokingAll() {
    return smokingAll;
  }

  @JsonProperty("SmokingAll") public void setSmokingAll(int smokingAll) {
    this.smokingAll = smokingAll;
  }

  public int getSmokingNo() {
    return smokingNo;
  }

  @JsonProperty("SmokingNo") public void setSmokingNo(int smokingNo) {
    this.smokingNo = smokingNo;
  }

  public int getSmokingOccasionally() {
    return smokingOccasionally;
  }

  @JsonProperty("SmokingOccasionally") public void setSmokingOccasionally(
      int smokingOccasionally) {
    this.smokingOccasionally = smokingOccasionally;
  }

  public int getSmokingOften() {
    return smokingOften;
  }

  @JsonProperty("SmokingOften") public void setSmokingOften(int smokingOften) {
    this.smokingOften = smokingOften;
  }

  public int getFitnessLevelAll() {
    return fitnessLevelAll;
  }

  @JsonProperty("FitnessLevelAll") public void setFitnessLevelAll(int fitnessLevelAll) {
    this.fitnessLevelAll = fitnessLevelAll;
  }

  public int getFitnessLevelExcellent() {
    return fitnessLevelExcellent;
  }

  @JsonProperty("FitnessLevelExcellent") public void setFitnessLevelExcellent(
      int fitnessLevelExcellent) {
    this.fitnessLevelExcellent = fitnessLevelExcellent;
  }

  public int getFitnessLevelGood() {
    return fitnessLevelGood;
  }

  @JsonProperty("FitnessLevelGood") public void setFitnessLevelGood(int fitnessLevelGood) {
    this.fitnessLevelGood = fitnessLevelGood;
  }

  public int getFitnessLevelAverage() {
    return fitnessLevelAverage;
  }

  @JsonProperty("FitnessLevelAverage") public void setFitnessLevelAverage(int fitnessLevelAverage) {
    this.fitnessLevelAverage = fitnessLevelAverage;
  }

  public int getFitnessLevelFair() {
    return fitnessLevelFair;
  }

  @JsonProperty("FitnessLevelFair") public void setFitnessLevelFair(int fitnessLevelFair) {
    this.fitnessLevelFair = fitnessLevelFair;
  }

  public int getFitnessLevelPoor() {
    return fitnessLevelPoor;
  }

  @JsonProperty("FitnessLevelPoor") public void setFitnessLevelPoor(int fitnessLevelPoor) {
    this.fitnessLevelPoor = fitnessLevelPoor;
  }

  public int getReasonAll() {
    return reasonAll;
  }

  @JsonProperty("ReasonAll") public void setReasonAll(int reasonAll) {
    this.reasonAll = reasonAll;
  }

  public int getReasonSportPartner() {
    return reasonSportPartner;
  }

  @JsonProperty("ReasonSportPartner") public void setReasonSportPartner(int reasonSportPartner) {
    this.reasonSportPartner = reasonSportPartner;
  }

  public int getReasonFriend() {
    return reasonFriend;
  }

  @JsonProperty("ReasonFriend") public void setReasonFriend(int reasonFriend) {
    this.reasonFriend = reasonFriend;
  }

  public int getReasonRelationship() {
    return reasonRelationship;
  }

  @JsonProperty("Relationship") public void setReasonRelationship(int reasonRelationship) {
    this.reasonRelationship = reasonRelationship;
  }

  public int getReasonChat() {
    return reasonChat;
  }

  @JsonProperty("ReasonChat") public void setReasonChat(int reasonChat) {
    this.reasonChat = reasonChat;
  }

  public List<Language> getLanguages() {
    return languages;
  }

  // Keeps the caller's list reference as is, so later changes to that list show through
  // getLanguages.
  @JsonProperty("Languages") public void setLanguages(List<Language> languages) {
    this.languages = languages;
  }

  public List<Hobby> getHobbies() {
    return hobbies;
  }

  @JsonProperty("Hobbies") public void setHobbies(List<Hobby> hobbies) {
    this.hobbies = hobbies;
  }

  public int getMaxRange() {
    return maxRange;
  }

  @JsonProperty("MaxRange") public void setMaxRange(int maxRange) {
    this.maxRange = maxRange;
  }

  public int getPhotoAll() {
    return photoAll;
  }

  @JsonProperty("PhotoAll") public void setPhotoAll(int photoAll) {
    this.photoAll = photoAll;
  }

  public int getPhotoYes() {
    return photoYes;
  }

  @JsonProperty("PhotoYes") public void setPhotoYes(int photoYes) {
    this.photoYes = photoYes;
  }

  public int getPhotoNo() {
    return photoNo;
  }

  @JsonProperty("PhotoNo") public void setPhotoNo(int photoNo) {
    this.photoNo = photoNo;
  }

  public int getAllHobbiesSelected() {
    return allHobbiesSelected;
  }

  @JsonProperty("AllHobbiesSelected") public void setAllHobbiesSelected(int allHobbiesSelected) {
    this.allHobbiesSelected = allHobbiesSelected;
  }

  public int getOnlyFavourites() {
    return onlyFavourites;
  }

  @JsonProperty("OnlyFavourites") public void setOnlyFavourites(int onlyFavourites) {
    this.onlyFavourites = onlyFavourites;
  }



  //<editor-fold desc="Implementation Parcelable">
  public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
    // Invoked by the framework through CREATOR to rebuild a Filter that writeToParcel flattened.
    @Override public Filter createFromParcel(Parcel in) {
      return new Filter(in);
    }

    @Override public Filter[] newArray(int size) {
      return new Filter[size];
    }
  };

  // The reads mirror writeToParcel one for one. Inserting, removing or reordering a field on one
  // side alone shifts every later value into the wrong field.
  protected Filter(Parcel in) {
    userDescription = in.readString();
    genderAll = in.readInt();
    genderMale = in.readInt();
    genderFemale = in.readInt();
    ageFrom = in.readInt();
    ageTo = in.readInt();
    drinkingAll = in.readInt();
    drinkingNo = in.readInt();
    drinkingSocially = in.readInt();
    drinkingOften = in.readInt();
    smokingAll = in.readInt();
    smokingNo = in.readInt();
    smokingOccasionally = in.readInt();
    smokingOften = in.readInt();
    fitnessLevelAll = in.readInt();
    fitnessLevelExcellent = in.readInt();
    fitnessLevelGood = in.readInt();
    fitnessLevelAverage = in.readInt();
    fitnessLevelFair = in.readInt();
    fitnessLevelPoor = in.readInt();
    reasonAll = in.readInt();
    reasonSportPartner = in.readInt();
    reasonFriend = in.readInt();
    reasonRelationship = in.readInt();
    reasonChat = in.readInt();
    maxRange = in.readInt();
    photoAll = in.readInt();
    photoYes = in.readInt();
    photoNo = in.readInt();
    allHobbiesSelected = in.readInt();
    onlyFavourites = in.readInt();
    // A presence byte of 0x01 means a list follows. Any other value leaves the field null without
    // reading further, matching the 0x00 that writeToParcel writes for a null list.
    if (in.readByte() == 0x01) {
      languages = new ArrayList<Language>();
      // The Language class loader lets readList resolve the element class when it rebuilds each
      // entry.
      in.readList(languages, Language.class.getClassLoader());
    } else {
      languages = null;
    }
    if (in.readByte() == 0x01) {
      hobbies = new ArrayList<Hobby>();
      in.readList(hobbies, Hobby.class.getClassLoader());
    } else {
      hobbies = null;
    }
  }

  // Returns 0 because the Parcel holds no file descriptors.
  @Override public int describeContents() {
    return 0;
  }

  // The write order here is the format the Parcel constructor expects: the string, the 31 ints,
  // then a presence byte and list for languages and then for hobbies.
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(userDescription);
    dest.writeInt(genderAll);
    dest.writeInt(genderMale);
    dest.writeInt(genderFemale);
    dest.writeInt(ageFrom);
    dest.writeInt(ageTo);
    dest.writeInt(drinkingAll);
    dest.writeInt(drinkingNo);
    dest.writeInt(drinkingSocially);
    dest.writeInt(drinkingOften);
    dest.writeInt(smokingAll);
    dest.writeInt(smokingNo);
    dest.writeInt(smokingOccasionally);
    dest.writeInt(smokingOften);
    dest.writeInt(fitnessLevelAll);
    dest.writeInt(fitnessLevelExcellent);
    dest.writeInt(fitnessLevelGood);
    dest.writeInt(fitnessLevelAverage);
    dest.writeInt(fitnessLevelFair);
    dest.writeInt(fitnessLevelPoor);
    dest.writeInt(reasonAll);
    dest.writeInt(reasonSportPartner);
    dest.writeInt(reasonFriend);
    dest.writeInt(reasonRelationship);
    dest.writeInt(reasonChat);
    dest.writeInt(maxRange);
    dest.writeInt(photoAll);
    dest.writeInt(photoYes);
    dest.writeInt(photoNo);
    dest.writeInt(allHobbiesSelected);
    dest.writeInt(onlyFavourites);
    // Writes a presence byte ahead of each list so a null list comes back null rather than empty.
    if (languages == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeList(languages);
    }
    if (hobbies == null) {
      dest.writeByte((byte) (0x00));
    } else {
      dest.writeByte((byte) (0x01));
      dest.writeList(hobbies);
    }
  }
  //</editor-fold>

  public String getGenderText(Context context) {
    // Builds the gender label. If neither male nor female is 1, or genderAll is 1, the catch-all
    // gender string is used. Otherwise the female label comes before the male one; for example
    // genderAll 0, genderFemale 1 and genderMale 1 give the female string, ", " and the male
    // string.
    StringBuilder sb = new StringBuilder();
    String result;
    if(genderAll == 1 || (genderMale == 0 && genderFemale == 0)) {
      result = context.getString(R.string.personal_gender_all);
    } else {
      if(genderFemale == 1) {
        sb.append(context.getString(R.string.personal_gender_female));
      }
      if(genderMale == 1) {
        // The separator is added only when a label is already in the builder, so a single label
        // has no leading ", ".
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_gender_male));
      }
      // This catches flags that are neither 0 nor 1. For example, genderMale 2 with genderFemale 0
      // skips the first branch yet appends nothing, so the catch-all label is still returned.
      if(StringUtils.isEmpty(sb.toString()))
        result = context.getString(R.string.personal_gender_all);
      else
        result = sb.toString();
    }

    return result;
  }

  // Uses the same scheme as getGenderText with personal_criteria_anything as the fallback. Labels
  // appear in the order no, often, occasionally, which differs from the field order. For example,
  // smokingNo 1 and smokingOccasionally 1 give the "no" label, ", " and the "occasionally" label.
  public String getSmokingText(Context context) {
    StringBuilder sb = new StringBuilder();
    String result;
    if(smokingAll == 1 || (smokingNo == 0 && smokingOften == 0 && smokingOccasionally == 0)) {
      result = context.getString(R.string.personal_criteria_anything);
    } else {
      if(smokingNo == 1) {
        sb.append(context.getString(R.string.personal_smoking_no));
      }
      if(smokingOften == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_smoking_often));
      }
      if(smokingOccasionally == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_smoking_occasionally));
      }
      // Falls back when the first check failed only because a flag held a value other than 0 or 1.
      if(StringUtils.isEmpty(sb.toString()))
        result = context.getString(R.string.personal_criteria_anything);
      else
        result = sb.toString();
    }

    return result;
  }

  // Follows the same pattern as getSmokingText. Labels are ordered no, often, socially; for
  // example, only drinkingSocially 1 yields just the "socially" label with no separator.
  public String getDrinkingText(Context context) {
    StringBuilder sb = new StringBuilder();
    String result;
    if(drinkingAll == 1 || (drinkingNo == 0 && drinkingOften == 0 && drinkingSocially == 0)) {
      result = context.getString(R.string.personal_criteria_anything);
    } else {
      if(drinkingNo == 1) {
        sb.append(context.getString(R.string.personal_drinking_no));
      }
      if(drinkingOften == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_drinking_often));
      }
      if(drinkingSocially == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_drinking_socially));
      }
      if(StringUtils.isEmpty(sb.toString()))
        result = context.getString(R.string.personal_criteria_anything);
      else
        result = sb.toString();
    }
    return result;
  }

  // Joins the reason labels in the order friend, sport partner, relationship, chat, whatever order
  // the fields are declared in. reasonAll 1 or all four reason flags at 0 gives the catch-all
  // label.
  public String getReasonText(Context context) {
    StringBuilder sb = new StringBuilder();
    String result;
    if(reasonAll == 1 || (reasonChat == 0 && reasonFriend == 0 && reasonSportPartner == 0
                          && reasonRelationship == 0)) {
      result = context.getString(R.string.personal_criteria_anything);
    } else {
      if(reasonFriend == 1) {
        sb.append(context.getString(R.string.personal_reason_friend));
      }
      if(reasonSportPartner == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_reason_sport_partner));
      }
      if(reasonRelationship == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_reason_relationship));
      }
      if(reasonChat == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_reason_chat));
      }
      if(StringUtils.isEmpty(sb.toString()))
        result = context.getString(R.string.personal_criteria_anything);
      else
        result = sb.toString();
    }

    return result;
  }

  // The no-images label comes before the only-images label. With photoNo and photoYes both 1, both
  // labels are shown, joined by ", ".
  public String getPhotoText(Context context) {
    StringBuilder sb = new StringBuilder();
    String result;
    if(photoAll == 1 || (photoNo == 0 && photoYes == 0)) {
      result = context.getString(R.string.personal_criteria_anything);
    } else {
      if(photoNo == 1) {
        sb.append(context.getString(R.string.personal_photo_no_images));
      }
      if(photoYes == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_photo_only_images));
      }
      if(StringUtils.isEmpty(sb.toString()))
        result = context.getString(R.string.personal_criteria_anything);
      else
        result = sb.toString();
    }

    return result;
  }

  // Each non-null hobby becomes "name (level)", or "name (from to-word to)" when its two levels
  // differ, and entries are joined by ", ". For example, hobbies at levels 2 to 2 and 1 to 3 give
  // "A (L2), B (L1 to L3)", where the levels are the labels that AttributeConverter returns.
  // Unlike the other text getters, this one returns null rather than a fallback label when there
  // is nothing to show.
  public String getHobbyText(Context context) {
    StringBuilder sb = new StringBuilder();
    String result = null;
    if(hobbies != null && !hobbies.isEmpty()) {
      for (Hobby h : hobbies){
        // Null entries are skipped, and the separator check keeps them from leaving a stray ", ".
        if(h != null){
          if(!StringUtils.isEmpty(sb.toString())){
            sb.append(", ");
          }
          sb.append(h.getHobbyName());
          sb.append(" (");
          int hFrom = h.getHobbyLevel();
          int hTo =  h.getHobbyLevelTo();
          sb.append(AttributeConverter.getHobbyLevel(context,hFrom));
          // When the range is a single level, only that level is shown and the to-word is left
          // out.
          if(hFrom != hTo) {
            sb.append(" " + context.getResources().getString(R.string.filter_hobbies_text_to) + " ");
            sb.append(AttributeConverter.getHobbyLevel(context, hTo));
          }
          sb.append(")");
        }
      }
    }
    // Returns null when hobbies is null, is empty or holds only null entries.
    if(!StringUtils.isEmpty(sb.toString()))
      result = sb.toString();
    return result;
  }

  // Labels come in the order average, excellent, fair, good, poor. fitnessLevelAll 1 or all five
  // level flags at 0 gives personal_criteria_anything.
  public String getFitnessLevelText(Context context){
    StringBuilder sb = new StringBuilder();
    String result;
    if(fitnessLevelAll == 1 || (fitnessLevelAverage == 0 && fitnessLevelExcellent == 0 &&
                                fitnessLevelFair == 0 && fitnessLevelGood == 0 && fitnessLevelPoor == 0)) {
      result = context.getString(R.string.personal_criteria_anything);
    } else {
      if(fitnessLevelAverage == 1) {
        sb.append(context.getString(R.string.personal_fitness_average));
      }
      if(fitnessLevelExcellent == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_fitness_excellent));
      }
      if(fitnessLevelFair == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_fitness_fair));
      }
      if(fitnessLevelGood == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_fitness_good));
      }
      if(fitnessLevelPoor == 1) {
        if(!StringUtils.isEmpty(sb.toString())) {
          sb.append(", ");
        }
        sb.append(context.getString(R.string.personal_fitness_poor));
      }
      // Covers level flags that hold values other than 0 or 1, which reach this branch without
      // appending anything.
      if(StringUtils.isEmpty(sb.toString()))
        result = context.getString(R.string.personal_criteria_anything);
      else
        result = sb.toString();
    }
    return result;
  }
}
