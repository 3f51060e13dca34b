/*
 * Describes one HTTP call without depending on the client library. It holds a path resolved
 * against a base URL supplied by a subclass, ordered parameters and headers, and an optional body
 * source with a content type. The body source is JSON text, a file or streamed source data.
 * Builder-style methods return this, so calls chain. Parameters go into the query string only for
 * GET and DELETE; the OkHttp wrapper sends them as a form body for POST when no JSON is set.
 */
package com.soldevik.network.core;

import android.text.TextUtils;

import com.soldevik.AuthManager;
import com.soldevik.network.core.exception.AuthenticationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request {

    /**
     * Streamed upload body: the wrapper calls getInputStream each time the body is written and
     * getContentLength for the declared size.
     */
    public interface SourceData {
        public InputStream getInputStream() throws IOException;

        public long getContentLength() throws IOException;
    }

    public final HttpMethod httpMethod;
    private final String path;
    /**
     * Insertion-ordered, so the query string and form fields follow the order of the add calls.
     * Re-adding a key replaces its value but keeps its first position.
     */
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private String contentType;
    private File file;
    private SourceData sourceData;
    private String json;
    /**
     * Null means the client's default; the OkHttp wrapper reads the value as seconds.
     */
    private Long requestTimeout;

    public Request(final String path, final HttpMethod httpMethod) {
        this.path = path;
        this.httpMethod = httpMethod;
    }

    public Request addParameter(final String key, final int value) {
        final String parameterValue = String.valueOf(value);
        return addParameter(key, parameterValue);
    }

    public Request addParameter(final String key, final String value) {
        parameters.put(key, value);
        return this;
    }

    public Request addHeader(final String key, final String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Example: path "/items" with page=2 and pageSize=20 on GET gives
     * <base>/items?page=2&pageSize=20. With no parameters, or for POST and PUT, no "?" is added.
     */
    public String getUrl() {
        String url = getBaseUrl() + path;

        if (withQuery()) {
            String query = getUrlEncodedQuery();
            if (!TextUtils.isEmpty(query)) {
                url += "?" + query;
            }
        }

        return url;
    }

    /**
     * Throws before touching the parameters when nobody is logged in; otherwise it behaves like
     * the optional form.
     */
    public Request addAuthenticationMandatory() throws AuthenticationException {
        if (!AuthManager.getInstance().isLoggedIn()) {
            throw new AuthenticationException("User is not logged in");
        }

        return addAuthenticationOptional();
    }

    /**
     * Adds userAlias and token only when logged in; requests made while logged out are left
     * unchanged.
     */
    public Request addAuthenticationOptional() {
        if (AuthManager.getInstance().isLoggedIn()) {
            String userAlias = AuthManager.getInstance().getAlias();
            String token = AuthManager.getInstance().getToken();

            addParameter("userAlias", userAlias);
            addParameter("token", token);
        }

        return this;
    }

    public Request addPagination(final int page, final int pageSize) {
        addParameter("page", String.valueOf(page));
        addParameter("pageSize", String.valueOf(pageSize));

        return this;
    }

    protected abstract String getBaseUrl();

    /**
     * Returns the live map, so changes made through it alter this request.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Values are UTF-8 URL-encoded but keys are appended as given; e.g. q="a b" becomes q=a+b.
     * Each pair ends with "&" and the last one is removed, so an empty map yields an empty string.
     */
    private String getUrlEncodedQuery() {
        StringBuilder stringBuilder = new StringBuilder("");
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            try {
                String key = entry.getKey();
                String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                stringBuilder.append(key).append("=").append(value).append("&");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    private boolean withQuery() {
        return (httpMethod == HttpMethod.GET) || (httpMethod == HttpMethod.DELETE);
    }

    /**
     * A file and source data can both be set. They share one content type, which the last call
     * sets.
     */
    public Request putFile(final File file, final String contentType) {
        this.file = file;
        this.contentType = contentType;
        return this;
    }

    public Request putSourceData(final SourceData sourceData, String contentType) {
        this.sourceData = sourceData;
        this.contentType = contentType;
        return this;
    }

    public File getFile() {
        return file;
    }

    public SourceData getSourceData() {
        return sourceData;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Leaves the HTTP method unchanged; the wrapper uses the JSON only for POST, in place of the
     * form parameters.
     */
    public Request postJSON(final String json) {
        this.json = json;
        return this;
    }

    public String getJson() {
        return json;
    }

    public Request setRequestTimeout(final long requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    public Long getRequestTimeout() {
        return requestTimeout;
    }
}
