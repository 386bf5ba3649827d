/*
 * Collects request parameters as an ordered list of key/value pairs and encodes them as a
 * form-urlencoded body. add returns this so that calls can be chained, and each new instance
 * starts with the os and appversion entries.
 */
package com.bribevia.zunalert.api;

import android.os.Build;

import com.bribevia.zunalert.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    /**
     * A list rather than a map, so order is kept and a repeated key is sent once per add call.
     */
    private final List<AbstractMap.SimpleEntry<String, String>> requestParams;

    public RequestParams() {
        requestParams = new ArrayList<>();
        add("os", "Android API " + Build.VERSION.SDK_INT);
        add("appversion", Integer.toString(BuildConfig.VERSION_CODE));
    }

    public RequestParams add(String key, String value) {
        requestParams.add(new AbstractMap.SimpleEntry<>(key, value));
        return this;
    }

    /**
     * Builds a URL-encoded query string, skipping parameters with an empty key or value.
     */
    public String toQueryString(String encoding) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();

        boolean firstRecord = true;

        for (AbstractMap.SimpleEntry<String, String> param: requestParams) {
            if (param.getKey() == null ||
                    param.getKey().isEmpty() ||
                    param.getValue() == null ||
                    param.getValue().isEmpty()) {
                continue;
            }

            // firstRecord puts an ampersand only between pairs that are kept, so a skipped pair
            // leaves no stray separator. URLEncoder turns a space into + and a semicolon into %3B.
            if (firstRecord) {
                firstRecord = false;
            }
            else {
                queryString.append("&");
            }

            queryString.append(URLEncoder.encode(param.getKey(), encoding));
            queryString.append("=");
            queryString.append(URLEncoder.encode(param.getValue(), encoding));
        }

        return queryString.toString();
    }
}
