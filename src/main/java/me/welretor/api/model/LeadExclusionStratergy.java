package me.welretor.api.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import me.welretor.api.model.v2.BaseModel;
import me.welretor.api.model.v2.User;

/**
 * Used when a {@link me.welretor.api.model.v2.Lead} is posted: leaves out what the server owns
 * (the modification date, the type name and the disabled flag of the models) and sends the
 * capturing user by its id only, without its profile.
 */
public class LeadExclusionStratergy implements ExclusionStrategy {

	public LeadExclusionStratergy() {
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		// The match is on the exact class. Fields that User inherits are not caught by this test,
		// and neither are fields of User subclasses.
		if (f.getDeclaringClass() == User.class) {
			return true;
		}
		// Matched by field name: renaming one of these fields in BaseModel silently stops its
		// exclusion. The id is kept.
		if (f.getDeclaringClass() == BaseModel.class) {
			String name = f.getName();
			return "updated".equals(name) || "_class".equals(name) || "isDisabled".equals(name);
		}
		return false;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
