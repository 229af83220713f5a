/*
 * Creates a WebClient for each call and converts any exception it throws into
 * Exceptions.ServiceException, so callers handle a single exception type.
 */
package com.elvavo;

import android.util.Log;

import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import java.util.Map;

import org.apache.http.HttpResponse;

public class WebRequestMaker {
    public HttpResponse post(final String url, final Map<String, String> headers, final Map<String, String> params,
            final String encoding) throws Exceptions.ServiceException {
        try {
            final WebClient wc = new WebClient();
            // The caller's maps go straight to WebClient.post, which empties them.
            return wc.post(url, headers, params, encoding);
        } catch (final Exception ex) {
            throw new Exceptions.ServiceException(ex);
        }
    }

    public HttpResponse get(final String url, final Map<String, String> headers, final Map<String, String> params, final String encoding)
            throws Exceptions.ServiceException {
        try {
            // Only GET logs a Mint event, with the API host stripped from the URL. For example,
            // HOST + "usersApi/version?device=ANDROID" is logged as "HTTP req. -
            // usersApi/version?device=ANDROID".
            Mint.logEvent(CommonSettings.MintEventsAndTransactions.HTTP_REQUEST + " - " + url.replace(CommonSettings.API.HOST, ""));
            Log.d("URL WebRequestMaker", url);
            final WebClient wc = new WebClient();
            return wc.get(url, headers, params, encoding);
        } catch (final Exception ex) {
            throw new Exceptions.ServiceException(ex);
        }
    }
}
