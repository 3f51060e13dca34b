/*
 * Base for endpoint classes: sends a Request through an HTTP client wrapper and turns transport
 * failures and non-200 statuses into CommunicationException. invoke is the core step. The
 * invokeAndParse overloads run invoke and hand the Response to a caller-supplied parser. The
 * single-object form also checks the parsed object for a server-reported error. A static platform
 * description and a lookup of content type by file extension are helpers for subclasses and other
 * code.
 */
package com.soldevik.network.core;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.soldevik.AuthManager;
import com.soldevik.R;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.ErrorResponseException;
import com.soldevik.network.core.exception.InterruptedCommunicationException;
import com.soldevik.network.core.wrapper.HttpClientWrapper;
import com.soldevik.network.core.wrapper.OkHttpClientWrapper;
import com.soldevik.util.SoldevikHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.List;

public abstract class AbstractEndPoint {

    /**
     * Receives upload progress: the OkHttp wrapper calls it after each chunk is written, with the
     * bytes sent so far and the body's total length.
     */
    public static interface OnProgressListener {
        void onProgressChanged(long totalWritten, long totalSize);
    }

    public interface ResponseParser<T> {
        T parse(Response response) throws IOException, ErrorResponseException;
    }

    public interface ResponseListParser<T> {
        List<T> parse(Response response) throws IOException, ErrorResponseException;
    }

    /**
     * Built once when the class loads, as Android:<release>:<manufacturer> <model>:<app
     * version>:<build display>. AuthManager must therefore be usable before this class is first
     * touched.
     */
    private static final String platformString;

    static {
        StringBuilder stringBuilder = new StringBuilder("Android:");
        stringBuilder.append(Build.VERSION.RELEASE).append(":");
        stringBuilder.append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(":");
        stringBuilder.append(AuthManager.getInstance().getVersionName()).append(":");
        stringBuilder.append(Build.DISPLAY);
        platformString = stringBuilder.toString();
    }

    /**
     * Each endpoint instance owns its own wrapper, and with it its own cache of clients per
     * timeout.
     */
    private HttpClientWrapper httpClientWrapper = new OkHttpClientWrapper();

    /**
     * Model responses carry an optional error field; a non-null error is raised as
     * ErrorResponseException, and a null response passes without error.
     */
    protected void checkResponse(com.soldevik.model.Response response) throws ErrorResponseException {
        if ((response != null) && (response.error != null)) {
            throw new ErrorResponseException(response.error);
        }
    }

    protected com.soldevik.network.core.Response invoke(final Request request, OnProgressListener onProgressListener)
            throws CommunicationException {
        com.soldevik.network.core.Response response;
        try {
            response = httpClientWrapper.execute(request, onProgressListener);

            int responseCode = response.getCode();
            // Only 200 counts as success, so 201 or 204 also throw. A 400 maps to the
            // communicating-with-server message and every other status to the service-unavailable
            // one; the status is kept on the exception.
            if (responseCode != 200) {
                int errorMessageId = (responseCode == 400) ? R.string.error_communicating_with_the_server_ :
                        R.string.service_is_unavailable_please_try_again_later;
                throw new CommunicationException(responseCode, errorMessageId);
            }
        } catch (SocketTimeoutException e) {
            throw new CommunicationException(null, R.string.no_connection, e);
        } catch (InterruptedIOException e) {
            // A plain InterruptedIOException whose message is exactly "timeout" is also treated as
            // a lost connection. Any other interruption becomes InterruptedCommunicationException,
            // so callers can tell a cancelled call from a failure.
            if ("timeout".equals(e.getMessage())) {
                throw new CommunicationException(null, R.string.no_connection, e);
            } else {
                throw new InterruptedCommunicationException(e);
            }
        } catch (IOException e) {
            throw new CommunicationException(null, R.string.no_connection, e);
        }
        return response;
    }

    protected com.soldevik.network.core.Response invoke(final Request request) throws CommunicationException {
        return invoke(request, null);
    }

    /**
     * Parses the body of a 200 response, then rejects an object whose error field is set.
     * IOExceptions from parsing are mapped the same way invoke maps transport errors, with the
     * interrupted case caught first as the subclass.
     */
    protected <T extends com.soldevik.model.Response> T invokeAndParse(Request request, ResponseParser<T> responseParser)
            throws CommunicationException, ErrorResponseException {
        T responseObject;
        try {
            responseObject = responseParser.parse(invoke(request));
            checkResponse(responseObject);
        } catch (InterruptedIOException e) {
            throw new InterruptedCommunicationException(e);
        } catch (IOException e) {
            throw new CommunicationException(null, R.string.no_connection, e);
        }
        return responseObject;
    }

    /**
     * List variant: unlike the single-object form, the parsed items are not passed through
     * checkResponse.
     */
    protected <T extends com.soldevik.model.Response> List<T> invokeAndParse(Request request, ResponseListParser<T> responseParser)
            throws CommunicationException, ErrorResponseException {
        List<T> response;
        try {
            response = responseParser.parse(invoke(request));
        } catch (InterruptedIOException e) {
            throw new InterruptedCommunicationException(e);
        } catch (IOException e) {
            throw new CommunicationException(null, R.string.no_connection, e);
        }
        return response;
    }

    private static final String UNKNOWN_CONTENT_TYPE = "application/octet-stream";

    /**
     * If the platform map knows no type for the extracted extension, the lookup returns null or
     * empty and the octet-stream fallback is used instead.
     */
    protected String getContentType(final String path) {
        String extension = SoldevikHelper.extractExtension(path);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String type = mimeTypeMap.getMimeTypeFromExtension(extension);

        if (TextUtils.isEmpty(type)) {
            type = UNKNOWN_CONTENT_TYPE;
        }
        return type;
    }

    public static String getPlatformString() {
        return platformString;
    }

}
