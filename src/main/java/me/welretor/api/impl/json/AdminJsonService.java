/*
 * Supplies the admin service's JSON parsers. Each of the three factory methods returns an
 * anonymous BaseJsonParser that reads the response with the default Gson instance, through
 * parseJSON rather than the v2 one. The result is a Response wrapping a list of admins, one admin,
 * or a boolean.
 */
package me.welretor.api.impl.json;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.impl.base.AdminBaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.Admin;
import me.welretor.api.services.ResponseException;

public class AdminJsonService extends AdminBaseService {

    public AdminJsonService() {
        super("json");
    }

    @Override
    protected BaseJsonParser<List<Admin>> createAdminListParser() {
        return new BaseJsonParser<List<Admin>>() {

            @Override
            public Response<List<Admin>> parse(InputStream stream) throws ResponseException {
                // The anonymous TypeToken subclass keeps the generic type Response<List<Admin>>,
                // which erasure would otherwise drop, so Gson builds the nested list with Admin
                // elements.
                return parseJSON(stream, new TypeToken<Response<List<Admin>>>(){}.getType());
            }
        };
    }

    @Override
    protected BaseJsonParser<Admin> createAdminParser() {
        return new BaseJsonParser<Admin>() {

            @Override
            public Response<Admin> parse(InputStream stream) throws ResponseException {
                return parseJSON(stream, new TypeToken<Response<Admin>>(){}.getType());
            }
        };
    }

    @Override
    protected BaseJsonParser<Boolean> createDeclareInterestParser() {
        return new BaseJsonParser<Boolean>() {

            @Override
            public Response<Boolean> parse(InputStream stream) throws ResponseException {
                return parseJSON(stream, new TypeToken<Response<Boolean>>(){}.getType());
            }
        };
    }

}
