/*
 * Parses a Gson JSON string into a ListType, ignoring letter case. For example, "speakers" becomes
 * SPEAKERS.
 */
package me.welretor.api.model.v2;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

public class ListTypeDeserializer implements JsonDeserializer<ListType> {
    private static final String TAG = LogUtils.getTag(ListTypeDeserializer.class);

    @Override
   public ListType deserialize(JsonElement json, Type typeOf, JsonDeserializationContext ctx) throws JsonParseException {
        // Blank input keeps REGULAR. An unrecognised name such as "video" logs a warning and also
        // returns REGULAR instead of failing the parse.
        ListType listType = ListType.REGULAR;
        String typeString = json.getAsString();
        try {
            if (StringUtils.isNotBlank(typeString)) {
                listType = ListType.valueOf(typeString.toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unknown list type: " + typeString);
        }
        
        return listType;
   }
}
