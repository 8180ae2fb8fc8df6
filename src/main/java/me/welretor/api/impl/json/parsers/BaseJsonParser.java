package me.welretor.api.impl.json.parsers;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

import me.welretor.api.impl.base.Response;
import me.welretor.api.services.IResponseParser;
import me.welretor.api.services.ResponseException;

/**
 * Base class for all json parsers.
 *
 * @param <T> Type of value property of returned parsed response.
 */
public abstract class BaseJsonParser<T> extends BaseParser implements IResponseParser<T> {

    /**
     * Parses a response with the default Gson instance.
     *
     * @param stream The response stream.
     * @param type Type of enclosed data structure. (Probably a Response<<Foo>>)
     * @return The created response.
     */
    protected Response<T> parseJSON(InputStream stream, Type type) {
         // This is an unchecked cast, so type must describe a Response. Gson returns null when the
         // stream is empty.
         Response<T> response = (Response<T>) gson.fromJson(new InputStreamReader(stream), type);
         return response;
     }

    /**
     * Parses response from v2 api.
     *
     * @param stream The response stream.
     * @param type Type of enclosed data structure. (Probably a Response<<Foo>>)
     * @return The created response.
     */
    protected Response<T> parseJSONv2(InputStream stream, Type type) {
        // This is the same as parseJSON, but dates are read with DateTimeSerializerV2 and the list
        // enums are read by their own deserializers.
        Response<T> response = (Response<T>) gsonV2.fromJson(new InputStreamReader(stream), type);
        return response;
    }

    /**
     * Parses the first element of a response with the default Gson instance.
     *
     * @param stream The response stream.
     * @param type The type of enclosed data structure. (Probably a Response<<Foo>>)
     * @return The parsed response.
     * @throws ResponseException
     */
    protected Response<T> parseJSONFirst(InputStream stream, Type type) throws ResponseException {
        return parseJSONFirst(stream, type, this.gson);
    }

    /**
     * Parses the first element of a response from the v2 api.
     *
     * @param stream The response stream.
     * @param type The type of enclosed data structure. (Probably a Response<<Foo>>)
     * @return The parsed response.
     * @throws ResponseException
     */
    protected Response<T> parseJSONFirstV2(InputStream stream, Type type) throws ResponseException {
        return parseJSONFirst(stream, type, this.gsonV2);
    }


    /**
     * Parses the first element of a response with the given Gson instance.
     *
     * @param stream The response stream.
     * @param type The type of enclosed data structure. (Probably a Response<<Foo>>)
     * @param gson The Gson instance used to deserialize.
     * @return The parsed response.
     * @throws ResponseException
     */
    protected Response<T> parseJSONFirst(InputStream stream, Type type, Gson gson) throws ResponseException {
        // type must describe a Response<List<...>>, whatever element type T is.
        Response<List<T>> responseList = (Response<List<T>>) gson.fromJson(new InputStreamReader(stream), type);
        // Status fields are copied before the success check, but on failure the exception carries
        // only the message and the error code.
        Response<T> response = new Response<T>();
        response.setSuccess(responseList.isSuccess());
        response.setErrorCode(responseList.getErrorCode());
        response.setMessage(responseList.getMessage());
        response.setConfirmation(responseList.getConfirmation());
        if (!responseList.isSuccess()) {
            throw new ResponseException(responseList.getMessage(), responseList.getErrorCode());
        }
        List<T> list = responseList.getValue();
        // A null or empty list leaves the value null. Otherwise only the first element is kept,
        // and any others are dropped.
        if (list != null && list.size() > 0) {
            response.setValue(responseList.getValue().get(0));
        }

        return response;
    }


}
