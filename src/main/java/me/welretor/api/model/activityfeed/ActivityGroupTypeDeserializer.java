/*
 * A Gson deserializer that turns a JSON number into an ActivityGroupType by ordinal, so 0 is None,
 * 1 Source and 2 Target.
 */
package me.welretor.api.model.activityfeed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ActivityGroupTypeDeserializer implements JsonDeserializer<ActivityGroupType>{
	 
	
    @Override
    public ActivityGroupType deserialize(JsonElement json, Type typeOf, JsonDeserializationContext ctx) 
        throws JsonParseException {
    	
    	int typeInt = json.getAsInt();
    	// The ordinal follows the enum's declaration order, so reordering ActivityGroupType
    	// changes how stored numbers decode.
    	ActivityGroupType type = ActivityGroupType.values()[typeInt];	    	
    	
		return type;
    }

}
