/*
 * Contract for parsing a stream into a response that carries both a main value and a supplemental
 * value.
 */
package me.welretor.api.services;

import java.io.InputStream;

import me.welretor.api.impl.base.SupplementalResponse;

public interface ISupplementalResponseParser<V, S> {

    SupplementalResponse<V, S> parse(final InputStream stream) throws ResponseException;
}
