/*
 * Represents a user as the app holds it: profile fields, social-account fields and messaging
 * flags, plus two identifiers (the inherited id and userId) that each fall back to the other when
 * blank. Static helpers search, filter and sort lists of users. Other methods build display names
 * of differing length from the first name, last name and user name. The same fields are moved to
 * and from the local database: createUserFromCursor reads a row by fixed column positions and
 * getContentValuesForUser writes it by column name, so both must stay in step with the user table
 * layout.
 */
package me.welretor.api.model.v2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.welretor.api.model.ObjectUtils;

import org.apache.commons.lang.StringUtils;

public class User extends BaseModel implements Cloneable {
	private static final long serialVersionUID = 1L;
	private String userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String imageUrl;
	private String emailAddress;
	private String title;
	private String company;
	private String phone;
	private String city;
	private String facebookUserId;
	private String twitterUserName;
	private String linkedInId;
	private boolean isOAuthConnectedToFacebook;
	private boolean isOAuthConnectedToTwitter;
	private boolean isOAuthConnectedToLinkedIn;
	private boolean allowMessaging;
	private String bio;
	private String points;
	private String rank;
	private String registrationId;
	private String passwordToken;
	private boolean isExhibitor;
	/**
	 * Defaults to true, so a user built by the no-arg constructor or by createUserFromCursor
	 * counts as set up until this is changed.
	 */
	private boolean isProfileSetup = true;
	
	/**
	 * Group ids; null until set, and used neither by equals nor by the database helpers below.
	 */
	private List<Integer> userGroups;
	
	/**
	 * Unlike points and rank, which are strings kept only in memory, the score is read from and
	 * written to the score column.
	 */
	private int score;
	
	@Override
	public String getId() {
		// Prefers the inherited id and falls back to userId when id is null, empty or whitespace;
		// in that case it returns userId as it stands, which may itself be null or blank.
		return StringUtils.isNotBlank(id)?id:userId;
	}
	
	public String getUserId()
	{
		// Mirror image of getId, so the two getters differ only when both fields hold different
		// non-blank values.
		return StringUtils.isNotBlank(userId)?userId:id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Object clone() throws CloneNotSupportedException {
		// Widens clone to public; the copy itself is produced by the superclass.
		return super.clone();
	}

	/**
	 * Extract a user by email address from a list of users
	 * @param listUsers - list to search
	 * @param user - user whose email address is searched for
	 * @return User object if found, null if not
	 */
	public static User getByEmail(List<User> listUsers, User user) {
		Iterator<User> iterator = listUsers.iterator();
		User listUser;
		while (iterator.hasNext()) {
			listUser = iterator.next();
			String email1 = user.getEmailAddress();
			String email2 = listUser.getEmailAddress();
			
			if (email1 != null && email2 != null && email1.compareToIgnoreCase(email2) == 0) {
				return listUser;
			}
		}
		return null;
	}

	public static User getByUserId(List<User> listUsers, String userId)
	{
		Iterator<User> iterator = listUsers.iterator();
		User user;
		while (iterator.hasNext())
		{
			user = iterator.next();
			// Exact, case-sensitive comparison against getId(), so an entry is found by its id or,
			// when that is blank, by its userId. A null userId matches only an entry whose getId()
			// is null. The first match in list order wins.
			if (userId == null ? user.getId() == null : userId.equals(user.getId()))
			{
				return user;
			}
		}
		return null;
	}

	/**
	 * Returns a filtered sub-list of a list of users based on data provided.
	 * User properties checked for name matches are:
	 * - userName
	 * - firstName
	 * - lastName
	 * - company
	 * @param listUsers
	 * @return filtered list
	 */
	public static List<User> filterListByName(List<User> listUsers, String strSubString)
	{
		// On a null or empty filter, or a null or empty list, the same list object is handed back
		// rather than a copy, so callers must not assume the result is independent of the input. A
		// filter of only spaces passes this check.
		if (strSubString == null || "".compareTo(strSubString) == 0 || listUsers == null || listUsers.size() == 0)
		{
			return listUsers;
		}
		
		// Trimmed and lower-cased with the default locale, the same locale applied to each field
		// below. For example, " Ann " becomes "ann" and matches a first name "Joanna". A
		// whitespace-only filter becomes "" and then matches every user with at least one non-null
		// checked field.
		String strFilter = strSubString.trim().toLowerCase(Locale.getDefault());

		List<User> listFilteredUser = new ArrayList<User>(listUsers.size());
		
		for (User aUser : listUsers)
		{
			/* Default to skip the user */
			boolean skip = true;
	    	
			/* User name */
	    	if (aUser.getUserName() != null && aUser.getUserName().toLowerCase(Locale.getDefault()).contains(strFilter))
	    	{
	    		// The else-if chain stops at the first field that matches, so each user is added
	    		// at most once and the input order is kept.
	    		skip = false;
	    	}
	    	
	    	/* First Name */
	    	else if (aUser.getFirstName() != null && aUser.getFirstName().toLowerCase(Locale.getDefault()).contains(strFilter))
	    	{
	    		skip = false;
	    	}
	    	
	    	/* Last Name */
	    	else if (aUser.getLastName() != null && aUser.getLastName().toLowerCase(Locale.getDefault()).contains(strFilter))
	    	{
	    		skip = false;
	    	}
	    	
	    	/* Company */
	    	else if (aUser.getCompany() != null && aUser.getCompany().toLowerCase(Locale.getDefault()).contains(strFilter))
	    	{
	    		skip = false;
	    	}
	    	
	    	if (!skip)
	    	{
	    		listFilteredUser.add(aUser);
	    	}
		}
		
		return listFilteredUser;
	}
	
	public static void orderList(List<User> listUsers)
	{
		Collections.sort(listUsers, new Comparator<User>() {
			public int compare(User lhs, User rhs) {
				// Sorts the given list in place, ignoring case; null user names count as "" and so
				// sort ahead of all others. The list must be modifiable.
				return StringUtils.defaultString(lhs.getUserName()).compareToIgnoreCase(StringUtils.defaultString(rhs.getUserName()));
			}
		});
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		if(StringUtils.isNotBlank(firstName)) {
			// Trims only non-blank values; null, empty or whitespace-only names come back
			// unchanged, so callers should test with isBlank rather than for null.
			return firstName.trim();
		}
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		// Same trimming rule as getFirstName.
		if(StringUtils.isNotBlank(lastName)) {
			return lastName.trim();
		}
		return lastName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
	}

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public void setTwitterUserName(String twitterUserName) {
		this.twitterUserName = twitterUserName;
	}

	public String getTwitterUserName() {
		return twitterUserName;
	}

	public String getLinkedInId() {
		return linkedInId;
	}

	public void setLinkedInId(String linkedInId) {
		this.linkedInId = linkedInId;
	}

	public void setOAuthConnectedToFacebook(boolean isOAuthConnectedToFacebook) {
		this.isOAuthConnectedToFacebook = isOAuthConnectedToFacebook;
	}

	public boolean isOAuthConnectedToFacebook() {
		return isOAuthConnectedToFacebook;
	}

	public void setOAuthConnectedToTwitter(boolean isOAuthConnectedToTwitter) {
		this.isOAuthConnectedToTwitter = isOAuthConnectedToTwitter;
	}

	public boolean isOAuthConnectedToTwitter() {
		return isOAuthConnectedToTwitter;
	}

	public boolean isOAuthConnectedToLinkedIn() {
		return isOAuthConnectedToLinkedIn;
	}

	public void setOAuthConnectedToLinkedIn(boolean isOAuthConnectedToLinkedIn) {
		this.isOAuthConnectedToLinkedIn = isOAuthConnectedToLinkedIn;
	}

	public void setAllowMessaging(boolean allowMessaging) {
		this.allowMessaging = allowMessaging;
	}

	public boolean isAllowMessaging() {
		return allowMessaging;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}

	public boolean isProfileSetup() {
		return isProfileSetup;
	}

	public void setProfileSetup(boolean isProfileSetup) {
		this.isProfileSetup = isProfileSetup;
	}

	public boolean equals(Object obj) {
		// Anything the superclass already deems equal counts as equal. Otherwise the ids, taken
		// through getId and ignoring case, and every listed field must match. Raw fields are
		// compared, so first names that differ only in surrounding spaces are unequal. Points,
		// rank, registrationId, passwordToken, score, exhibitor, guest, profile-setup and group
		// fields take no part.
		if(super.equals(obj)) return true;
		if(!(obj instanceof User)) return false;
		User user = (User) obj;
		if (StringUtils.equalsIgnoreCase(this.getId(), user.getId())
				&& ObjectUtils.isEqual(this.userName, user.userName) 
				&& ObjectUtils.isEqual(this.firstName, user.firstName)
				&& ObjectUtils.isEqual(this.lastName, user.lastName)
				&& ObjectUtils.isEqual(this.isDisabled(), user.isDisabled())
				&& ObjectUtils.isEqual(this.imageUrl, user.imageUrl)
				&& ObjectUtils.isEqual(this.emailAddress, user.emailAddress)
				&& ObjectUtils.isEqual(this.title, user.title)
				&& ObjectUtils.isEqual(this.company, user.company)
				&& ObjectUtils.isEqual(this.phone, user.phone)
				&& ObjectUtils.isEqual(this.city, user.city)
				&& ObjectUtils.isEqual(this.facebookUserId, user.facebookUserId)
				&& ObjectUtils.isEqual(this.twitterUserName, user.twitterUserName)
				&& ObjectUtils.isEqual(this.linkedInId, user.linkedInId)
				&& ObjectUtils.isEqual(this.allowMessaging, user.allowMessaging)
				&& ObjectUtils.isEqual(this.isOAuthConnectedToFacebook, user.isOAuthConnectedToFacebook)
				&& ObjectUtils.isEqual(this.isOAuthConnectedToTwitter, user.isOAuthConnectedToTwitter)
				&& ObjectUtils.isEqual(this.isOAuthConnectedToLinkedIn, user.isOAuthConnectedToLinkedIn)
				&& ObjectUtils.isEqual(this.bio, user.bio)) {
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("User [");
		// Prints the raw inherited id field, not getId(), so it shows null when only userId is
		// set.
		sb.append(" userId='").append(id).append("'");
		sb.append(" userName='").append(userName).append("'");
		sb.append(" firstName='").append(firstName).append("'");
		sb.append(" lastName='").append(lastName).append("'");
		sb.append(" isDisabled='").append(isDisabled()).append("'");
		sb.append(" imageUrl='").append(imageUrl).append("'");
		sb.append(" emailAddress='").append(emailAddress).append("'");
		sb.append(" title='").append(title).append("'");
		sb.append(" company='").append(company).append("'");
		sb.append(" phone='").append(phone).append("'");
		sb.append(" city='").append(city).append("'");
		sb.append(" facebookUserId='").append(facebookUserId).append("'");
		sb.append(" twitterUserName='").append(twitterUserName).append("'");
		sb.append(" linkedInId='").append(linkedInId).append("'");
		sb.append(" wantsMessage='").append(allowMessaging).append("'");
		sb.append(" isOAuthConnectedToFacebook='").append(isOAuthConnectedToFacebook).append("'");
		sb.append(" isOAuthConnectedToTwitter='").append(isOAuthConnectedToTwitter).append("'");
		sb.append(" isOAuthConnectedToLinkedIn='").append(isOAuthConnectedToLinkedIn).append("'");
		sb.append(" bio='").append(bio).append("'");
		sb.append(" passwordToken='").append(passwordToken).append("'");
		sb.append(" isExhibitor='").append(isExhibitor).append("'");
		sb.append(" ]");

		return sb.toString();
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String createUserViewName() {
		// Short form that puts a period after the last-name initial.
		return createUserViewName(true);
	}

	public String createUserViewName(boolean appendPeriod) {
		String first = getFirstName();
		String last = getLastName();
		String username = getUserName();

		String name = null;
		// Choice order: first name plus last initial when both are present, else the first name
		// alone, else the last name alone, else the user name. Names come from the trimming
		// getters; the user name is used untrimmed.
		if (StringUtils.isBlank(first)) {
			if (StringUtils.isBlank(last)) {
				// use the username
				name = username;
			} else {
				// use the last name
				name = last;
			}
		} else if (StringUtils.isNotBlank(last)) {
			// firstname lastname initial
			name = first + " " + last.substring(0, 1);
			// Example: "Ann" and "Lee" give "Ann L." with the period and "Ann L" without it.
			if (appendPeriod) {
				name += ".";
			}
		} else {
			name = first;
		}

		// A result from any branch that is longer than 12 characters is cut to 12 and gets ".."
		// appended. "Christopher" and "Jones" give "Christopher J." (14 characters), which becomes
		// "Christopher ..". The check runs after the period is added, so the period can be cut
		// off.
		if (name != null && name.length() > 12) {
			name = name.substring(0, 12) + "..";
		}

		// A user with blank names and a null user name yields "" rather than null.
		if (name == null) {
			name = "";
		}

		return name;
	}

	public String createFullUserNameString() {
		String first = getFirstName();
		String last = getLastName();
		String username = getUserName();

		String name = null;
		// Same choice order as createUserViewName, but with the whole last name and no truncation,
		// so "Christopher" and "Jones" give "Christopher Jones".
		if (StringUtils.isBlank(first)) {
			if (StringUtils.isBlank(last)) {
				// use the username
				name = username;
			} else {
				// use the last name
				name = last;
			}
		} else if (StringUtils.isNotBlank(last)) {
			// firstname lastname
			name = first + " " + last;
		} else {
			name = first;
		}

		if (name == null) {
			name = "";
		}

		return name;

	}
	
	public static User createUserFromCursor(Cursor data)
	{
		// The cursor must already be on a row whose columns follow this position order; positions
		// 0, 20 and 21 are not read. Integer flag columns count as true when greater than zero.
		// Points, rank, passwordToken, exhibitor, guest, profile-setup and group fields keep their
		// defaults.
		User user = new User();

		user.setBio(data.getString(3));
		user.setCity(data.getString(2));
		user.setCompany(data.getString(4));
		user.setDisabled(data.getInt(12) > 0 ? true : false);
		user.setEmailAddress(data.getString(5));
		user.setFacebookUserId(data.getString(6));
		user.setLinkedInId(data.getString(22));
		user.setFirstName(data.getString(7));
		user.setImageUrl(data.getString(8));
		user.setLastName(data.getString(13));
		user.setOAuthConnectedToFacebook(data.getInt(9) > 0 ? true : false);
		user.setOAuthConnectedToTwitter(data.getInt(10) > 0 ? true : false);
		user.setOAuthConnectedToLinkedIn(data.getInt(11) > 0 ? true : false);
		user.setPhone(data.getString(14));
		user.setRegistrationId(data.getString(15));
		user.setTitle(data.getString(16));
		user.setTwitterUserName(data.getString(17));
		// Sets the inherited id and leaves userId null, so getUserId falls back to this value.
		user.setId(data.getString(1));
		user.setUserName(data.getString(18));
		user.setAllowMessaging(data.getInt(19) > 0 ? true : false);
		user.setScore(data.getInt(23));
		
		return user;
	}

	public static ContentValues getContentValuesForUser(User user, boolean isComplete) {
		ContentValues cv = getContentValuesForUser(user);
		// Adds the is_complete flag to the plain field set; UserDump passes false here for the
		// source user of each notification.
		cv.put("is_complete", isComplete);
		return cv;
	}

	public static ContentValues getContentValuesForUser(User user) {
		ContentValues cv = new ContentValues();
		// Stores getId(), so the column holds id or, when that is blank, userId. Names, title and
		// company are whitespace-stripped, and strip keeps null as null; other strings go in as
		// given and flags as booleans.
		cv.put("user_id", user.getId());
		cv.put("user_name", user.getUserName());
		cv.put("first_name", StringUtils.strip(user.getFirstName()));
		cv.put("last_name", StringUtils.strip(user.getLastName()));
		cv.put("is_disabled", user.isDisabled());
		cv.put("image_url", user.getImageUrl());
		cv.put("email_address", user.getEmailAddress());
		cv.put("wants_message", user.isAllowMessaging());
		cv.put("title", StringUtils.strip(user.getTitle()));
		cv.put("company", StringUtils.strip(user.getCompany()));
		cv.put("phone", user.getPhone());
		cv.put("city", user.getCity());
		cv.put("facebook_user_id", user.getFacebookUserId());
		cv.put("twitter_user_name", user.getTwitterUserName());
		cv.put("linked_in_id", user.getLinkedInId());
		cv.put("is_oauth_connected_to_facebook", user.isOAuthConnectedToFacebook());
		cv.put("is_oauth_connected_to_twitter", user.isOAuthConnectedToTwitter());
		cv.put("is_oauth_connected_to_linkedin", user.isOAuthConnectedToLinkedIn());
		cv.put("bio", user.getBio());
		cv.put("registration_id", user.getRegistrationId());
		cv.put("score", user.getScore());
		return cv;
	}

	public static ContentValues getContentValuesForConnection(String userId, String userFollowedById)
	{
		ContentValues cv = new ContentValues();
		// Pairs the two ids under these keys in argument order; neither value is checked.
		cv.put("connection_user_id", userId);
		cv.put("following_user_id", userFollowedById);
		
		return cv;
	}

	public String getPasswordToken() {
		return passwordToken;
	}

	public void setPasswordToken(String passwordToken) {
		this.passwordToken = passwordToken;
	}

	public boolean isExhibitor() {
		return isExhibitor;
	}

	public void setExhibitor(boolean isExhibitor) {
		this.isExhibitor = isExhibitor;
	}

	public boolean isGuest()
	{
		return isGuest;
	}

	public void setGuest(boolean isGuest)
	{
		this.isGuest = isGuest;
	}
	/**
	 * Declared after its accessors; defaults to false and is left out of equals, toString and the
	 * database mapping.
	 */
	private boolean isGuest;

	public String getInitials()
	{
		// Reads the raw fields rather than the trimming getters, so a name with leading spaces
		// gives " " as its initial. The order is first name, last name, then user name, with case
		// preserved; "" is returned when all three are blank.
		if (StringUtils.isNotBlank(firstName))
		{
			return firstName.charAt(0) + "";
		}
		else if (StringUtils.isNotBlank(lastName))
		{
			return lastName.charAt(0) + "";
		}
		else if (StringUtils.isNotBlank(userName))
		{
			return userName.charAt(0) + "";
		}
		else
		{
			return "";
		}
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public List<Integer> getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(List<Integer> userGroups) {
		this.userGroups = userGroups;
	}


	

}
