/*
 * Holds a user profile that Jackson fills through the annotated setters, and that can be passed
 * between Android components as a Parcelable. It also derives display values from the stored
 * fields: age from birthdate through DateHelper, online state and last-active text from
 * lastActive, the main photo from photos, a record URL from the record file fields, and a place
 * name. The place name comes from reverse geocoding geoLocation and is delivered through a
 * LocationApiInterface callback. getFavouriteInfoSection builds on that callback to combine age
 * and place. The Parcel constructor and writeToParcel must keep the same field order and
 * encodings: -1 stands for a null date, and a presence byte precedes each list.
 */
package io.teldezo.android.model.ws.results;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.helpers.MathHelper;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.helpers.RecordMediaPlayerHelper;
import io.teldezo.android.utils.StringUtils;
import io.teldezo.android.utils.interfaces.FavouriteInfoInterface;
import io.teldezo.android.utils.interfaces.LocationApiInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonProperty;

public class User extends MessageWS implements Parcelable
{
	int idUser;
	String socialNetworkId;
	String accountType;
	String recordFileName;
	String recordFileType;
	int showOnMaps;
	Date lastActive;
	String email;
	String name;
	/**
	 * Bound to the JSON property "PhoneNumber". The accessor names follow this field's spelling,
	 * not the JSON name.
	 */
	String phonenNumber;
	String description;
	String gender;
	Date birthdate;
	int smoking;
	int drinking;
	int fitnessLevel;
	int reason;
	int maxRange;
	String photoURL;
	Date createdOn;
	Date updateOn;
	GeoLocation geoLocation;
	/**
	 * getLocationNameAsync shows this value, rounded to 2 places, with the kilometer abbreviation
	 * string, but only when it is greater than 0.
	 */
	double distance;
	Date requestAcceptedTimeLatest;
	List<Language> languages;
	List<Hobby> hobbies;
	List<Photo> photos;
	int isOwnLocation;
	/**
	 * Kept as an int flag from the service, like showOnMaps and isOwnLocation, rather than a
	 * boolean.
	 */
	int isFavourite;

	/**
	 * Builds a new User from this one's current values through the setters. Dates, geoLocation and
	 * the three lists are assigned by reference, so the copy shares them: adding to the copy's
	 * photos list also changes the original's list.
	 */
	public User copyUser()
	{
		User user = new User();
		user.setSocialNetworkId(socialNetworkId);
		user.setAccountType(accountType);
		user.setRecordFileName(recordFileName);
		user.setRecordFileType(recordFileType);
		user.setLastActive(lastActive);
		user.setIdUser(idUser);
		user.setShowOnMaps(showOnMaps);
		user.setEmail(email);
		user.setName(name);
		user.setPhonenNumber(phonenNumber);
		user.setDescription(description);
		user.setGender(gender);
		user.setBirthdate(birthdate);
		user.setSmoking(smoking);
		user.setDrinking(drinking);
		user.setFitnessLevel(fitnessLevel);
		user.setReason(reason);
		user.setMaxRange(maxRange);
		user.setReason(reason);
		user.setPhotoURL(photoURL);
		user.setCreatedOn(createdOn);
		user.setUpdateOn(updateOn);
		user.setGeoLocation(geoLocation);
		user.setDistance(distance);
		user.setRequestAcceptedTimeLatest(requestAcceptedTimeLatest);
		user.setLanguages(languages);
		user.setHobbies(hobbies);
		user.setPhotos(photos);
		user.setIsOwnLocation(isOwnLocation);
		user.setIsFavourite(isFavourite);
		return user;
	}

	public User()
	{
	}

	/**
	 * Takes every field in declaration order. The lists and dates are stored by reference, not
	 * copied.
	 */
	public User(int idUser, String socialNetworkId, String accountType, String recordFileName,
				String recordFileType, int showOnMaps, Date lastActive, String email, String name, String phonenNumber,
				String description, String gender, Date birthdate, int smoking, int drinking, int fitnessLevel,
				int reason, int maxRange, String photoURL, Date createdOn, Date updateOn, GeoLocation geoLocation,
				double distance, Date requestAcceptedTimeLatest, List<Language> languages, List<Hobby> hobbies,
				List<Photo> photos, int isOwnLocation, int isFavourite)
	{
		this.idUser = idUser;
		this.socialNetworkId = socialNetworkId;
		this.accountType = accountType;
		this.recordFileName = recordFileName;
		this.recordFileType = recordFileType;
		this.showOnMaps = showOnMaps;
		this.lastActive = lastActive;
		this.email = email;
		this.name = name;
		this.phonenNumber = phonenNumber;
		this.description = description;
		this.gender = gender;
		this.birthdate = birthdate;
		this.smoking = smoking;
		this.drinking = drinking;
		this.fitnessLevel = fitnessLevel;
		this.reason = reason;
		this.maxRange = maxRange;
		this.photoURL = photoURL;
		this.createdOn = createdOn;
		this.updateOn = updateOn;
		this.geoLocation = geoLocation;
		this.distance = distance;
		this.requestAcceptedTimeLatest = requestAcceptedTimeLatest;
		this.languages = languages;
		this.hobbies = hobbies;
		this.photos = photos;
		this.isOwnLocation = isOwnLocation;
		this.isFavourite = isFavourite;
	}

	public int getMaxRange()
	{
		return maxRange;
	}

	@JsonProperty("MaxRange")
	public void setMaxRange(int maxRange)
	{
		this.maxRange = maxRange;
	}

	public Date getLastActive()
	{
		return lastActive;
	}

	/**
	 * This is the setter Jackson uses for "LastActive". setLastActive and setLocalLastActive below
	 * write the same field, but they carry no JSON binding.
	 */
	@JsonProperty("LastActive")
	public void setLastActiveWS(Date lastActive)
	{
		this.lastActive = lastActive;
	}

	public void setLastActive(Date lastActive)
	{
		this.lastActive = lastActive;
	}

	public void setLocalLastActive(Date lastActive)
	{
		this.lastActive = lastActive;
	}

	public String getSocialNetworkId()
	{
		return socialNetworkId;
	}

	/**
	 * The JSON name here is "SocialNetworkID", with a capitalised "ID", unlike the field name.
	 */
	@JsonProperty("SocialNetworkID")
	public void setSocialNetworkId(String socialNetworkId)
	{
		this.socialNetworkId = socialNetworkId;
	}

	public String getAccountType()
	{
		return accountType;
	}

	@JsonProperty("AccountType")
	public void setAccountType(String accountType)
	{
		this.accountType = accountType;
	}

	public String getRecordFileName()
	{
		return recordFileName;
	}

	@JsonProperty("RecordFileName")
	public void setRecordFileName(String recordFileName)
	{
		this.recordFileName = recordFileName;
	}

	public String getRecordFileType()
	{
		return recordFileType;
	}

	@JsonProperty("RecordFileType")
	public void setRecordFileType(String recordFileType)
	{
		this.recordFileType = recordFileType;
	}

	public int getShowOnMaps()
	{
		return showOnMaps;
	}

	@JsonProperty("ShowOnMaps")
	public void setShowOnMaps(int showOnMaps)
	{
		this.showOnMaps = showOnMaps;
	}

	public int getFitnessLevel()
	{
		return fitnessLevel;
	}

	@JsonProperty("FitnessLevel")
	public void setFitnessLevel(int fitnessLevel)
	{
		this.fitnessLevel = fitnessLevel;
	}

	public int getReason()
	{
		return reason;
	}

	@JsonProperty("Reason")
	public void setReason(int reason)
	{
		this.reason = reason;
	}

	public List<Hobby> getHobbies()
	{
		return hobbies;
	}

	@JsonProperty("Hobbies")
	public void setHobbies(List<Hobby> hobbies)
	{
		this.hobbies = hobbies;
	}

	public List<Photo> getPhotos()
	{
		return photos;
	}

	@JsonProperty("Photos")
	public void setPhotos(List<Photo> photos)
	{
		this.photos = photos;
	}


	public List<Language> getLanguages()
	{
		return languages;
	}

	@JsonProperty("Languages")
	public void setLanguages(List<Language> languages)
	{
		this.languages = languages;
	}

	public String getDescription()
	{
		return description;
	}

	@JsonProperty("Description")
	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getGender()
	{
		return gender;
	}

	@JsonProperty("Gender")
	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public Date getBirthdate()
	{
		return birthdate;
	}

	@JsonProperty("Birthdate")
	public void setBirthdate(Date birthdate)
	{
		this.birthdate = birthdate;
	}

	public int getSmoking()
	{
		return smoking;
	}

	@JsonProperty("Smoking")
	public void setSmoking(int smoking)
	{
		this.smoking = smoking;
	}

	public int getDrinking()
	{
		return drinking;
	}

	@JsonProperty("Drinking")
	public void setDrinking(int drinking)
	{
		this.drinking = drinking;
	}

	public int getIdUser()
	{
		return idUser;
	}

	@JsonProperty("IdUser")
	public void setIdUser(int idUser)
	{
		this.idUser = idUser;
	}

	public String getEmail()
	{
		return email;
	}

	@JsonProperty("Email")
	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getName()
	{
		return name;
	}

	@JsonProperty("Name")
	public void setName(String name)
	{
		this.name = name;
	}

	public String getPhonenNumber()
	{
		return phonenNumber;
	}

	@JsonProperty("PhoneNumber")
	public void setPhonenNumber(String phonenNumber)
	{
		this.phonenNumber = phonenNumber;
	}

	public String getPhotoURL()
	{
		return photoURL;
	}

	/**
	 * Bound to "PhotoUrl". The JSON name and the field name differ in case.
	 */
	@JsonProperty("PhotoUrl")
	public void setPhotoURL(String photoURL)
	{
		this.photoURL = photoURL;
	}

	public Date getCreatedOn()
	{
		return createdOn;
	}

	@JsonProperty("CreatedOn")
	public void setCreatedOn(Date createdOn)
	{
		this.createdOn = createdOn;
	}

	public Date getUpdateOn()
	{
		return updateOn;
	}

	/**
	 * Bound to "UpdatedOn", while the field and accessors are named updateOn.
	 */
	@JsonProperty("UpdatedOn")
	public void setUpdateOn(Date updateOn)
	{
		this.updateOn = updateOn;
	}

	public GeoLocation getGeoLocation()
	{
		return geoLocation;
	}

	@JsonProperty("GeoLocation")
	public void setGeoLocation(GeoLocation geoLocation)
	{
		this.geoLocation = geoLocation;
	}

	public double getDistance()
	{
		return distance;
	}

	@JsonProperty("Distance")
	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	public Date getRequestAcceptedTimeLatest()
	{
		return requestAcceptedTimeLatest;
	}

	@JsonProperty("RequestAcceptedTimeLatest")
	public void setRequestAcceptedTimeLatest(Date requestAcceptedTimeLatest)
	{
		this.requestAcceptedTimeLatest = requestAcceptedTimeLatest;
	}

	public int getIsOwnLocation()
	{
		return isOwnLocation;
	}

	@JsonProperty("IsOwnLocation")
	public void setIsOwnLocation(int isOwnLocation)
	{
		this.isOwnLocation = isOwnLocation;
	}

	public int getIsFavourite()
	{
		return isFavourite;
	}

	@JsonProperty("IsFavourite")
	public void setIsFavourite(int isFavourite)
	{
		this.isFavourite = isFavourite;
	}

	/**
	 * Reads values in the exact order writeToParcel writes them. Each date arrives as a long,
	 * where -1 means null. Each list is preceded by a presence byte. Any change to the field order
	 * must be made on both sides.
	 */
	protected User(Parcel in)
	{
		idUser = in.readInt();
		socialNetworkId = in.readString();
		accountType = in.readString();
		recordFileName = in.readString();
		recordFileType = in.readString();
		showOnMaps = in.readInt();
		long tmpLastActive = in.readLong();
		// Turns the -1 written for a null lastActive back into null. A valid time becomes a new
		// Date instance, not the original object.
		lastActive = tmpLastActive != -1 ? new Date(tmpLastActive) : null;
		email = in.readString();
		name = in.readString();
		phonenNumber = in.readString();
		description = in.readString();
		gender = in.readString();
		long tmpBirthdate = in.readLong();
		birthdate = tmpBirthdate != -1 ? new Date(tmpBirthdate) : null;
		smoking = in.readInt();
		drinking = in.readInt();
		fitnessLevel = in.readInt();
		reason = in.readInt();
		maxRange = in.readInt();
		photoURL = in.readString();
		long tmpCreatedOn = in.readLong();
		createdOn = tmpCreatedOn != -1 ? new Date(tmpCreatedOn) : null;
		long tmpUpdateOn = in.readLong();
		updateOn = tmpUpdateOn != -1 ? new Date(tmpUpdateOn) : null;
		geoLocation = (GeoLocation) in.readValue(GeoLocation.class.getClassLoader());
		distance = in.readDouble();
		long tmpRequestAcceptedTimeLatest = in.readLong();
		requestAcceptedTimeLatest = tmpRequestAcceptedTimeLatest != -1 ? new Date(tmpRequestAcceptedTimeLatest) : null;
		// A byte of 0x01 means a list follows and is read into a fresh ArrayList. Any other byte
		// leaves the list null. For example, a user written with an empty languages list reads
		// back with an empty ArrayList, not null.
		if (in.readByte() == 0x01)
		{
			languages = new ArrayList<Language>();
			in.readList(languages, Language.class.getClassLoader());
		} else
		{
			languages = null;
		}
		if (in.readByte() == 0x01)
		{
			hobbies = new ArrayList<Hobby>();
			in.readList(hobbies, Hobby.class.getClassLoader());
		} else
		{
			hobbies = null;
		}
		if (in.readByte() == 0x01)
		{
			photos = new ArrayList<Photo>();
			in.readList(photos, Photo.class.getClassLoader());
		} else
		{
			photos = null;
		}
		// These two ints are written last, so they must also be read last, after the three
		// optional lists.
		isOwnLocation = in.readInt();
		isFavourite = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(idUser);
		dest.writeString(socialNetworkId);
		dest.writeString(accountType);
		dest.writeString(recordFileName);
		dest.writeString(recordFileType);
		dest.writeInt(showOnMaps);
		// Writes -1L in place of a null date, so the reader can tell an absent date from a real
		// timestamp. The same rule applies to birthdate, createdOn, updateOn and
		// requestAcceptedTimeLatest.
		dest.writeLong(lastActive != null ? lastActive.getTime() : -1L);
		dest.writeString(email);
		dest.writeString(name);
		dest.writeString(phonenNumber);
		dest.writeString(description);
		dest.writeString(gender);
		dest.writeLong(birthdate != null ? birthdate.getTime() : -1L);
		dest.writeInt(smoking);
		dest.writeInt(drinking);
		dest.writeInt(fitnessLevel);
		dest.writeInt(reason);
		dest.writeInt(maxRange);
		dest.writeString(photoURL);
		dest.writeLong(createdOn != null ? createdOn.getTime() : -1L);
		dest.writeLong(updateOn != null ? updateOn.getTime() : -1L);
		// writeValue records the type together with the value and accepts null. This is why the
		// reader passes GeoLocation's class loader.
		dest.writeValue(geoLocation);
		dest.writeDouble(distance);
		dest.writeLong(requestAcceptedTimeLatest != null ? requestAcceptedTimeLatest.getTime() : -1L);
		// The presence byte keeps a null list apart from an empty one. writeList on its own would
		// not let the reader restore null.
		if (languages == null)
		{
			dest.writeByte((byte) (0x00));
		} else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(languages);
		}
		if (hobbies == null)
		{
			dest.writeByte((byte) (0x00));
		} else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(hobbies);
		}
		if (photos == null)
		{
			dest.writeByte((byte) (0x00));
		} else
		{
			dest.writeByte((byte) (0x01));
			dest.writeList(photos);
		}
		dest.writeInt(isOwnLocation);
		dest.writeInt(isFavourite);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
	{
		@Override
		public User createFromParcel(Parcel in)
		{
			return new User(in);
		}

		@Override
		public User[] newArray(int size)
		{
			return new User[size];
		}
	};

	/**
	 * Returns the name followed by a single space, because the second part stays empty. For
	 * example, "Ana" gives "Ana ", and a null or empty name gives " ".
	 */
	public String getFullUserName()
	{
		String firstName = "";
		String secondName = "";

		if (!StringUtils.isEmpty(this.name))
		{
			firstName = this.name;
		}

		return firstName + " " + secondName;
	}

	/**
	 * Does nothing if context or the listener is null. It computes the age first, then asks for
	 * the place name without distance and as a non-own profile. With both age and place, it
	 * formats the favourite_info_section string with age first. With one of them, it passes just
	 * that one, and with neither it passes null.
	 */
	public void getFavouriteInfoSection(final Context context, final FavouriteInfoInterface favouriteInfoInterface)
	{
		if (context != null && favouriteInfoInterface != null)
		{
			final String age = getAge();
			getLocationNameAsync(context, new LocationApiInterface()
			{
				@Override
				public void onLocationApiLocationNameReceived(String locationName)
				{
					String name = null;
					if (!StringUtils.isEmpty(locationName))
					{
						if (!StringUtils.isEmpty(age))
						{
							name = String.format(context.getString(R.string.favourite_info_section), age, locationName);
						} else
						{
							name = locationName;
						}
					} else
					{
						if (!StringUtils.isEmpty(age))
						{
							name = age;
						}
					}
					favouriteInfoInterface.onFavouriteInfoLoaded(name);
				}
			}, false, false);
		}
	}

	/**
	 * Place names come from the Geocoder and the distance text from distance. When locationApi and
	 * context are both non-null, the callback is called exactly once, before this method returns.
	 * When either is null, the callback is never called. isDistanceIncluded only matters when a
	 * distance text was built.
	 */
	public void getLocationNameAsync(final Context context, final LocationApiInterface locationApi, final boolean isDistanceIncluded, boolean isOwnProfile)
	{
		if (locationApi != null && context != null)
		{


			if (getGeoLocation() != null)
			{
				final double lng = getGeoLocation().getLongitude();
				final double lat = getGeoLocation().getLatitude();
				// Coordinates that OneTimeLocationHelper rejects skip geocoding entirely and
				// report null.
				if (OneTimeLocationHelper.isValidLatLng(lat, lng))
				{
					Geocoder gcd = new Geocoder(context, Locale.getDefault());
					double distanceToUser = getDistance();
					String sDistanceToUser = null;
					// The distance text is built only for someone else's profile with a positive
					// distance. It is " ~ ", then the distance rounded to 2 places, then a space
					// and the kilometer abbreviation. A distance of 0 or an own profile leaves it
					// null.
					if (!isOwnProfile && distanceToUser > 0)
					{
						sDistanceToUser = " ~ " + Double.toString(MathHelper.round(distanceToUser, 2)) + " " + context.getString(R.string.profile_kilometer_abb);
					}

					List<Address> addresses;
					try
					{
						// Asks the Geocoder for at most one address, so only the first result is
						// used.
						addresses = gcd.getFromLocation(lat, lng, 1);
						if (addresses != null && !addresses.isEmpty())
						{
							String city = addresses.get(0).getLocality();
							String state = addresses.get(0).getAdminArea();
							addresses.get(0).getCountryName();
							StringBuilder sb = new StringBuilder();
							// Joins locality and admin area with ", " only when both are
							// non-empty. "Lyon" and "Auvergne" give "Lyon, Auvergne". A missing
							// locality gives just the admin area, and missing both gives "".
							if (!StringUtils.isEmpty(city))
							{
								sb.append(city);
							}
							if (!StringUtils.isEmpty(state))
							{
								if (!StringUtils.isEmpty(sb.toString()))
								{
									sb.append(", ");
								}
								sb.append(state);
							}
							String addressName = sb.toString();

							if (!StringUtils.isEmpty(addressName))
							{
								// For example, "Lyon, Auvergne" with an included distance text of
								// " ~ 3.14" plus the unit becomes "Lyon, Auvergne ~ 3.14" followed
								// by the unit.
								if (!StringUtils.isEmpty(sDistanceToUser) && isDistanceIncluded)
								{
									addressName = addressName + sDistanceToUser;
								}
								locationApi.onLocationApiLocationNameReceived(addressName);
							} else
							{
								// An address with neither locality nor admin area falls back to
								// the distance text, as when there are no addresses at all.
								if (!StringUtils.isEmpty(sDistanceToUser) && isDistanceIncluded)
								{
									locationApi.onLocationApiLocationNameReceived(sDistanceToUser);
								} else
								{
									locationApi.onLocationApiLocationNameReceived(null);
								}
							}
						} else
						{
							if (!StringUtils.isEmpty(sDistanceToUser) && isDistanceIncluded)
							{
								locationApi.onLocationApiLocationNameReceived(sDistanceToUser);
							} else
							{
								locationApi.onLocationApiLocationNameReceived(null);
							}
						}
					} catch (IOException e)
					{
						// When the Geocoder fails, the result falls back to the distance text
						// when one was built and distance is included, or null.
						e.printStackTrace();
						if (!StringUtils.isEmpty(sDistanceToUser) && isDistanceIncluded)
						{
							locationApi.onLocationApiLocationNameReceived(sDistanceToUser);
						} else
						{
							locationApi.onLocationApiLocationNameReceived(null);
						}
					}
				} else
				{
					locationApi.onLocationApiLocationNameReceived(null);
				}
			} else
			{
				// With no geoLocation, no lookup happens and null is reported.
				locationApi.onLocationApiLocationNameReceived(null);
			}
		}
	}

	/**
	 * Returns the first non-null photo whose isMainPhoto is 1. If none is marked, it returns the
	 * list's first element, which may itself be null. It returns null when photos is null or
	 * empty. For example, with photos [A(0), B(1)] the result is B, and with [A(0), B(0)] it is A.
	 */
	public Photo getMainPhoto()
	{
		Photo photo = null;
		if (photos != null && !photos.isEmpty())
		{
			photo = photos.get(0);
			for (Photo item : photos)
			{
				if (item != null && item.isMainPhoto == 1)
				{
					photo = item;
					break;
				}
			}
		}
		return photo;
	}

	/**
	 * Returns null when birthdate is null. Otherwise it returns whatever text DateHelper derives
	 * from birthdate.
	 */
	public String getAge()
	{
		String age = null;
		if (birthdate != null)
		{
			age = DateHelper.getAgeFromDate(birthdate);
		}
		return age;
	}

	/**
	 * A null lastActive counts as offline. Otherwise the user is online unless DateHelper reports
	 * lastActive as earlier than now minus TeldeZoApplication.mTimeMaximalOnlineInMinutes.
	 */
	public boolean isUserOnline()
	{
		boolean isOnline = false;
		if (lastActive != null)
		{
			if (DateHelper.isSmallerThenDateNowMinusMinutes(lastActive, TeldeZoApplication.mTimeMaximalOnlineInMinutes) == false)
			{
				isOnline = true;
			}
		}
		return isOnline;
	}

	/**
	 * When lastActive is null, this returns the fixed profile_last_active_week string instead of a
	 * computed text, and it reads that string from context.
	 */
	public String getLastActiveText(Context context)
	{
		String text;
		if (lastActive != null)
		{
			text = DateHelper.getStringForLastActive(context, lastActive);
		} else
		{
			text = context.getString(R.string.profile_last_active_week);
		}
		return text;
	}

	/**
	 * Builds a URL only when both the record file name and the record file type are non-empty.
	 * Otherwise it returns null without calling RecordMediaPlayerHelper.
	 */
	public String getRecordUrl(Context context)
	{
		String recordUrl = null;
		if (!StringUtils.isEmpty(recordFileName) && !StringUtils.isEmpty(recordFileType))
		{
			recordUrl = RecordMediaPlayerHelper.getRecordUrl(context, recordFileName, recordFileType);
		}
		return recordUrl;
	}
}
