/*
 * Builds a query string by appending each name and value URL-encoded as UTF-8; the constructor
 * writes the first pair and add puts an ampersand before each later one.
 */
package com.zenvobex.android.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A URL query: name=value pairs joined with &amp;, URL-encoded.
 */
public class QueryString {
    private final StringBuilder query = new StringBuilder();

    public QueryString(String name, String value) {
        encode(name, value);
    }

    public void add(String name, String value) {
        query.append('&');
        encode(name, value);
    }

    private void encode(String name, String value) {
        try {
            // For example, name a b with value x&y becomes a+b=x%26y.
            query.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
