/*
 * Builds user display strings from a first name, a last name and a user name.
 */
package me.welretor.util;

import me.welretor.api.model.v2.User;

public class UserHelper {

	public static String createUserFullName(User user) {
		return createUserFullName(user.getFirstName(), user.getLastName(), user.getUserName());
	}
	
	/**
	 * Joins the first and last names with a space. With no first name it falls back to the last
	 * name, then to userName; (null, "Doe", "jd") gives "Doe".
	 */
	public static String createUserFullName(String firstName, String lastName, String userName) {
		if (firstName!=null) {
			firstName += ((lastName!=null) ? " " + lastName : "");
		} else {
			firstName = ((lastName!=null) ? lastName : userName);
		}
		return firstName;
	}
	
	/**
	 * Empty counts as missing. Results longer than 12 characters are cut to 12 characters plus
	 * "..", so "Christopher R." becomes "Christopher ..".
	 */
	public static String createUserViewName(String firstName, String lastName, String userName) {
		String userViewName;
		if (firstName==null || firstName.length()==0) {
			if (lastName!=null && lastName.length()>0) {
				userViewName = lastName;
			} else {
				userViewName = userName;
			}
		} else {
			if (lastName!=null && lastName.length()>0) {
				userViewName = firstName + " " + lastName.substring(0, 1) + ".";
			} else {
				userViewName = firstName;
			}
				
		}
		if (userViewName.length() > 12) {
			userViewName = userViewName.substring(0, 12) + "..";
		}
		
		return userViewName;
	}
}
