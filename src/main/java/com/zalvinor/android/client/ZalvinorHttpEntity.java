/*
 * Wraps one HTTP response body and reads it as text, bytes, JSON or the server's type/message
 * envelope. asMessage builds on asJSON, which builds on asString. Each reads the entity's stream,
 * so use only one reading method per response.
 */
package com.zalvinor.android.client;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class to simplify usage of HTTP responses from the Zalvinor server.
 */
public class ZalvinorHttpEntity {

    private HttpEntity entity;

    public ZalvinorHttpEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public String asString() throws IOException {
        return EntityUtils.toString(entity);
    }

    public byte[] asByteArray() throws IOException {
        return EntityUtils.toByteArray(entity);
    }

    public JSONObject asJSON() throws IOException, JSONException {
        return new JSONObject(asString());
    }

    /**
     * Expects string fields type and message: type error throws the message, any other type
     * returns it, and a missing field raises JSONException.
     */
    public String asMessage() throws IOException, JSONException, ZalvinorClientException {
        JSONObject json = asJSON();
        String type = json.getString("type");
        String message = json.getString("message");

        if (type.equals("error")) {
            throw new ZalvinorClientException(message);
        } else {
            return message;
        }
    }

    public String getContentType() {
        return entity.getContentType().getValue();
    }

}
