/*
 * Builds the two Gson instances that every parser subclass shares through protected fields: gson
 * for the original API and gsonV2 for the v2 API. Both serialize nulls and use UPPER_CAMEL_CASE
 * field names. They also register the same activity-type and average-rating adapters. They differ
 * in the Date adapter, and only the v2 instance also handles ListType and ListSortOrder.
 * Subclasses implement parse and run one of these instances over the response stream, while the
 * nested adapters convert between strings and dates or ratings.
 */
package me.welretor.api.impl.json.parsers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.welretor.api.impl.base.Response;
import me.welretor.api.model.AverageRating;
import me.welretor.api.model.activityfeed.ActivityGroupType;
import me.welretor.api.model.activityfeed.ActivityGroupTypeDeserializer;
import me.welretor.api.model.activityfeed.ActivityType;
import me.welretor.api.model.activityfeed.ActivityTypeDeserializer;
import me.welretor.api.model.v2.ListSortOrder;
import me.welretor.api.model.v2.ListSortOrderDeserializer;
import me.welretor.api.model.v2.ListType;
import me.welretor.api.model.v2.ListTypeDeserializer;
import me.welretor.api.services.ResponseException;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.DateUtils;

import org.xml.sax.SAXException;

/**
 * Allows specialized implementations.
 */
public abstract class BaseParser {


    /**
     * Both are built once per parser object, in the constructor, and subclasses read them directly
     * when parsing.
     */
    protected Gson gson;
    protected Gson gsonV2;

    /**
     * These overridable factory methods run from the constructor, before a subclass's own fields
     * are initialized, so an override must not depend on those fields.
     */
    public BaseParser() {
        this.gson     = createGson();
        this.gsonV2   = createV2Gson();
    }

    /**
     * This is the original-API instance, whose dates go through DateTimeSerializer and so through
     * DateUtils.parseDateJSON.
     */
    protected Gson createGson() {

        Gson gson = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(Date.class, new DateTimeSerializer())
            .registerTypeAdapter(ActivityType.class, new ActivityTypeDeserializer())
            .registerTypeAdapter(ActivityGroupType.class, new ActivityGroupTypeDeserializer())
            .registerTypeAdapter(AverageRating.class, new AverageRatingSerializer())
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();
        return gson;
    }

    protected Gson createV2Gson() {
        Gson gson = createV2GsonBuilder().create();
        return gson;
    }

    /**
     * It returns a builder rather than a Gson, so an override can add adapters before createV2Gson
     * calls create.
     */
    protected GsonBuilder createV2GsonBuilder() {
        return new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(Date.class, new DateTimeSerializerV2())
                .registerTypeAdapter(ActivityType.class, new ActivityTypeDeserializer())
                .registerTypeAdapter(ActivityGroupType.class, new ActivityGroupTypeDeserializer())
                .registerTypeAdapter(AverageRating.class, new AverageRatingSerializer())
                .registerTypeAdapter(ListType.class, new ListTypeDeserializer())
                .registerTypeAdapter(ListSortOrder.class, new ListSortOrderDeserializer())
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
    }

    /**
     * The raw Response return type lets each subclass return a Response of any value type, such as
     * Response<List<Lead>>.
     */
    public abstract Response parse(InputStream stream) throws ResponseException;

    private static class DateTimeSerializerV2 implements JsonSerializer<Date>, JsonDeserializer<Date> {

        /**
         * The formatter is static and so shared by every parser object, and SimpleDateFormat keeps
         * mutable parse state, which is why the parse below is synchronized on it.
         */
        private static SimpleDateFormat fmt;

        static {
            fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US );
            fmt.setTimeZone(TimeZone.getTimeZone( "GMT" ));
        }


        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                String dateString = json.getAsString();
                Date date;
                // one format for all parsers: DDService parses several answers at once
                synchronized (fmt) {
                    // parse(String) reads from the start of the text and ignores trailing
                    // characters, so a fraction after the seconds does not cause a ParseException.
                    // The time is read as GMT.
                    date = fmt.parse( dateString );
                }
                int milliseconCorrection = 0;

                // The format stops at whole seconds; the first three fractional digits
                // are added back as milliseconds.
                if (dateString.indexOf(".") >= 0) {
                    try {
                        // It takes exactly the three characters after the first dot. For example,
                        // seconds written as 05.1234 add 123 ms, while 05.12 has too few
                        // characters, so substring throws and the correction stays 0.
                        milliseconCorrection = Integer.parseInt(dateString.substring(dateString.indexOf(".") + 1, dateString.indexOf(".") + 4));
                    } catch (Exception intEx) {
                        // leave correction as is.
                    }
                }
                Date millisecondCorrectedDate = new Date(date.getTime() + milliseconCorrection);
                return millisecondCorrectedDate;

            } catch ( ParseException ex ) {
                // Only a failure to parse the whole-seconds part reaches here, and it is rethrown
                // as the exception type Gson expects from an adapter.
                throw new JsonParseException( ex );
            }
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

    }

    private static class AverageRatingSerializer implements JsonSerializer<AverageRating>, JsonDeserializer<AverageRating> {

        @Override
        public AverageRating deserialize(JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context)
                        throws JsonParseException {
            // The value is read as a string primitive and the conversion is left to
            // AverageRating.parse; serialize writes the rating back with its toString().
            return AverageRating.parse(json.getAsJsonPrimitive().getAsString());
        }

        @Override
        public JsonElement serialize(AverageRating src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

    }

    private static class DateTimeSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context)
                        throws JsonParseException {
            try {
                // If DateUtils.parseDateJSON throws a SAXException, it is first reported through
                // CrashReportUtils and then wrapped, so Gson's caller sees a JsonParseException.
                return DateUtils.parseDateJSON(json.getAsJsonPrimitive().getAsString());
            } catch ( SAXException e ) {
                CrashReportUtils.reportException(e);
                throw new JsonParseException(e);
            }

        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

    }

}
