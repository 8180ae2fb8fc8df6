/*
 * A Gson deserializer that maps a JSON number to an ActivityType by ordinal and returns Unknown
 * for any number outside the enum's range.
 */
package me.welretor.api.model.activityfeed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ActivityTypeDeserializer implements JsonDeserializer<ActivityType>{
	 
	
    @Override
    public ActivityType deserialize(JsonElement json, Type typeOf, JsonDeserializationContext ctx) 
        throws JsonParseException {
    	
    	int typeInt = json.getAsInt();

		ActivityType[] types = ActivityType.values();
		// With 13 constants, -1 and 13 both decode to Unknown instead of failing, while 11 decodes
		// to PromotedPost.
		if (typeInt < 0 || typeInt >= types.length) {
			return ActivityType.Unknown;
		}
		return types[typeInt];
    }

}
