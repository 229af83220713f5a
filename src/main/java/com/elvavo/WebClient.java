/*
 * Sends HTTP GET and POST requests through the Apache HTTP client and returns the raw response.
 * GET folds the parameter map into a query string, URL-encoding values when an encoding is given.
 * It adds the caller's headers and, when credentials are supplied, a Basic authorization header.
 * POST sends the parameters as a form-encoded body instead. Both paths end in doRequest, and the
 * debug helpers are separate from them.
 */
package com.elvavo;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Class WebClient.
 */
public class WebClient {
    /**
     * The Constant DEBUG.
     */
    public static final boolean DEBUG = false;

    /**
     * Protected, so instances come from this package or subclasses; the class holds no state, so
     * any instance behaves like any other.
     */
    protected WebClient() {}

    public HttpResponse get(final String url, final Map<String, String> headers, final Map<String, String> parameters)
            throws ClientProtocolException, IOException {
        try {
            // A null encoding means no value goes through URLEncoder, so the catch below is not
            // expected to fire. The exception is turned into an unchecked one so it does not
            // surface as the IOException it extends.
            return get(url, headers, parameters, null);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException("Did you cross your fingers?");
        }
    }

    public HttpResponse get(final String url, final Map<String, String> headers, final Map<String, String> parameters,
            final String encoding) throws ClientProtocolException, IOException {
        // Passing no user or password means no Authorization header is added.
        return get(url, headers, parameters, encoding, null, null);
    }

    public HttpResponse get(final String _url, final Map<String, String> headers, final Map<String, String> parameters,
            final String encoding, final String user, final String password) throws ClientProtocolException, IOException {
        String url = _url;
        // Only parameter values are URL-encoded, and only when encoding is non-null; keys and
        // header values pass through unchanged. A null map gives an empty list and so no query
        // string.
        final List<NameValuePair> params = buildNameValuePairs(parameters, encoding);
        final List<NameValuePair> header = buildNameValuePairs(headers);
        final Iterator<NameValuePair> iter = params.iterator();
        // '?' is appended only when there is at least one parameter, then pairs are joined with
        // '&' in the map's iteration order. For example, {a="x y", b="1"} with UTF-8 gives
        // url?a=x+y&b=1, while a null encoding would append "x y" raw.
        if (iter.hasNext()) {
            url += "?";
            while (iter.hasNext()) {
                final NameValuePair pair = iter.next();
                url += pair.getName() + "=" + pair.getValue();
                if (iter.hasNext()) {
                    url += "&";
                }
            }
        }
        Log.d("URL Web client", url);
        final HttpGet get = new HttpGet(url);
        // The Basic header is added only when both user and password are non-null, and it goes
        // before the caller's headers.
        if (user != null && password != null) {
            final UsernamePasswordCredentials credencials = new UsernamePasswordCredentials(user, password);
            get.addHeader(BasicScheme.authenticate(credencials, "UTF-8", false));
        }
        for (final NameValuePair pair : header) {
            get.addHeader(pair.getName(), pair.getValue());
        }
        return doRequest(get);
    }

    public HttpResponse post(final String url, final Map<String, String> headers, final Map<String, String> parameters,
            final String encoding) throws ClientProtocolException, IOException {
        // Both maps must be non-null. buildParameters removes every entry, so the caller's headers
        // and parameters maps are empty after this call.
        final List<NameValuePair> headerParameters = buildParameters(headers);
        final List<NameValuePair> postParameters = buildParameters(parameters);
        final HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(postParameters, encoding));
        for (final NameValuePair headerParameter : headerParameters) {
            post.addHeader(headerParameter.getName(), headerParameter.getValue());
        }
        return doRequest(post);
    }

    /**
     * Builds the parameters, emptying the given map.
     * 
     * @param data
     *            the parameters
     * @return the list
     */
    private List<NameValuePair> buildParameters(final Map<String, String> data) {
        final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        final Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, String> pair = it.next();
            postParameters.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
            it.remove();
        }
        return postParameters;
    }

    /**
     * Do request.
     * 
     * @param request
     *            the request
     * @return the http response
     * @throws ClientProtocolException
     *             the client protocol exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private HttpResponse doRequest(final HttpUriRequest request) throws ClientProtocolException, IOException {
        // A new client is created for each request, and the response comes back with its entity
        // unread, so the caller must consume it.
        final HttpClient client = new DefaultHttpClient();
        final HttpResponse response = client.execute(request);

        return response;
    }

    private List<NameValuePair> buildNameValuePairs(final Map<String, String> mappedPairs) throws UnsupportedEncodingException {
        return buildNameValuePairs(mappedPairs, null);
    }

    private List<NameValuePair> buildNameValuePairs(final Map<String, String> mappedPairs, final String encoding)
            throws UnsupportedEncodingException {
        final List<NameValuePair> pairs = Quick.list();
        if (mappedPairs != null) {
            for (final Map.Entry<String, String> entry : mappedPairs.entrySet()) {
                final String key = entry.getKey();
                String val = entry.getValue();
                if (encoding != null) {
                    val = URLEncoder.encode(val, encoding);
                }
                pairs.add(new BasicNameValuePair(key, val));
            }
        }
        return pairs;
    }

    public void debugSend(final HttpUriRequest request, final String msg) {
        debug(">>> ", request, msg);
    }

    public void debugRecv(final HttpUriRequest request, final String msg) {
        debug("<<< ", request, msg);
    }

    private void debug(final String direction, final HttpUriRequest request, final String msg) {
        // The last piece after splitting toString() on '@' is kept, which is the whole string when
        // it holds no '@'. Prefixing the thread id (thread 7 gives "7@piece") tells interleaved
        // lines apart.
        final String[] objectIdParts = request.toString().split("@");
        final String objectId = Thread.currentThread().getId() + "@" + objectIdParts[objectIdParts.length - 1];
        System.out.println(direction + objectId + ": " + msg);
    }
}
