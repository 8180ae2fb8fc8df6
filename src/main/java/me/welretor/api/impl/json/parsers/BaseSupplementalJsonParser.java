/*
 * Gives supplemental-response parsers one helper that reads the stream with the shared v2 Gson
 * instance and casts the result to a SupplementalResponse. Each subclass supplies the full generic
 * type to read.
 */
package me.welretor.api.impl.json.parsers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import me.welretor.api.impl.base.SupplementalResponse;
import me.welretor.api.services.ISupplementalResponseParser;

public abstract class BaseSupplementalJsonParser<V, S> extends BaseParser implements ISupplementalResponseParser<V, S> {

    protected SupplementalResponse<V, S> parseJson(InputStream stream, Type type) {
        return (SupplementalResponse<V, S>)gsonV2.fromJson(new InputStreamReader(stream), type);
    }
}
