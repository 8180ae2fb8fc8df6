/*
 * Contract for turning a raw response body stream into a typed Response.
 */
package me.welretor.api.services;

import java.io.InputStream;

import me.welretor.api.impl.base.Response;

public interface IResponseParser<V> {

    Response<V> parse(final InputStream stream) throws ResponseException;
}
