/*
 * Parses a Gson JSON string into a ListSortOrder, ignoring letter case. For example,
 * "alphabetical" becomes ALPHABETICAL.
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

public class ListSortOrderDeserializer implements JsonDeserializer<ListSortOrder> {
    private static final String TAG = LogUtils.getTag(ListSortOrderDeserializer.class);

    @Override
   public ListSortOrder deserialize(JsonElement json, Type typeOf, JsonDeserializationContext ctx) throws JsonParseException {
        // Blank input skips parsing and keeps UNKNOWN. An unrecognised string such as "random"
        // also ends as UNKNOWN, after the warning below.
        ListSortOrder sortOrder = ListSortOrder.UNKNOWN;
        String typeString = json.getAsString();
        try {
            if (StringUtils.isNotBlank(typeString)) {
                sortOrder = ListSortOrder.valueOf(typeString.toUpperCase());
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unknown list type: " + typeString);
        }
        
        return sortOrder;
   }
}
