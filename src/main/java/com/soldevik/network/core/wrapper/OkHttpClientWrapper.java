/*
 * Carries out Request objects with OkHttp. execute chooses a client by the request's timeout and
 * translates the Request into an OkHttp request according to its method. It then runs the call
 * synchronously on the calling thread and wraps the result in the neutral Response interface. PUT
 * bodies are wrapped so that each chunk written to the network reports progress to the listener.
 * Clients with a non-default timeout are created on first use and then reused from a per-instance
 * map.
 */
package com.soldevik.network.core.wrapper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.Request;
import com.soldevik.network.core.Response;
import com.soldevik.network.core.wrapper.factory.OkHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;
import okio.Source;

public class OkHttpClientWrapper implements HttpClientWrapper {

    private static final String TAG = OkHttpClientWrapper.class.getSimpleName();

    /**
     * Every JSON body is sent with this type, which declares UTF-8.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * In seconds; applied to the connect, read and write timeouts of the shared client.
     */
    private static final long DEFAULT_TIMEOUT = 60;

    /**
     * Static, so ids increase across all wrapper instances; getAndIncrement gives each request a
     * distinct number even when threads race.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Keyed by timeout in seconds; e.g. two requests with timeout 120 share the one client built
     * for the first of them.
     */
    private final Map<Long, OkHttpClient> customOkHttpClients = new HashMap<Long, OkHttpClient>();
    private final OkHttpClient okHttpClient = createOkHttpClient(DEFAULT_TIMEOUT);

    @Override
    public Response execute(Request request, AbstractEndPoint.OnProgressListener onProgressListener) throws IOException {
        com.squareup.okhttp.Request okHttpRequest = getRequest(request, onProgressListener);

        OkHttpClient client = okHttpClient;
        // Only null selects the shared client, so an explicit timeout of 60 still gets its own
        // cached client.
        if (request.getRequestTimeout() != null) {
            client = customOkHttpClients.get(request.getRequestTimeout());
            if (client == null) {
                client = createOkHttpClient(request.getRequestTimeout());
                customOkHttpClients.put(request.getRequestTimeout(), client);
            }
        }

        // Each call gets its own id, used to pair the request text (id, method, URL) with the
        // response text (id, status code) built around the call.
        int requestId = requestCounter.getAndIncrement();

        {
            StringBuilder requestStringBuilder = new StringBuilder();
            requestStringBuilder.append("[").append(requestId).append("]");
            requestStringBuilder.append(" ").append(request.httpMethod.name());
            requestStringBuilder.append(" ").append(okHttpRequest.urlString());
        }

        // Blocks until the response headers arrive. Connection and timeout failures surface here
        // as IOExceptions for AbstractEndPoint.invoke to map. The body is not read yet.
        com.squareup.okhttp.Response okHttpResponse = client.newCall(okHttpRequest).execute();

        {
            StringBuilder responseStringBuilder = new StringBuilder();
            responseStringBuilder.append("[").append(requestId).append("]");
            responseStringBuilder.append(" code: ").append(okHttpResponse.code());
        }

        return newResponse(okHttpResponse);
    }

    private com.squareup.okhttp.Request getRequest(Request request, AbstractEndPoint.OnProgressListener onProgressListener) {
        com.squareup.okhttp.Request okHttpRequest = null;
        // Every HttpMethod constant has a case, so the result is non-null whenever the request's
        // method is set.
        switch (request.httpMethod) {
            case GET:
                okHttpRequest = prepareHttpGet(request);
                break;
            case POST:
                okHttpRequest = prepareHttpPost(request);
                break;
            case PUT:
                okHttpRequest = prepareHttpPut(request, onProgressListener);
                break;
            case DELETE:
                okHttpRequest = prepareHttpDelete(request);
                break;
        }

        return okHttpRequest;
    }

    /**
     * Copies the headers in insertion order; OkHttp's addHeader appends values rather than
     * replacing them.
     */
    private void addHeaders(Request request, com.squareup.okhttp.Request.Builder builder) {
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
    }

    private com.squareup.okhttp.Request prepareHttpGet(Request request) {
        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        addHeaders(request, builder);
        // For GET the URL already carries the encoded parameters.
        return builder.url(request.getUrl()).build();
    }

    private com.squareup.okhttp.Request prepareHttpPost(Request request) {
        RequestBody requestBody;
        String json = request.getJson();
        // JSON set through postJSON takes priority. The parameters are then not sent at all, since
        // getUrl adds no query for POST.
        if (json != null) {
            requestBody = RequestBody.create(MEDIA_TYPE_JSON, json);
        } else {
            FormEncodingBuilder builder = new FormEncodingBuilder();
            Map<String, String> parameters = request.getParameters();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
            requestBody = builder.build();
        }

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        addHeaders(request, builder);
        return builder.url(request.getUrl()).post(requestBody).build();
    }

    private com.squareup.okhttp.Request prepareHttpPut(final Request request, final AbstractEndPoint.OnProgressListener onProgressListener) {
        // The content type comes from putFile or putSourceData; OkHttp's MediaType.parse returns
        // null for a string it cannot parse.
        MediaType mediaType = MediaType.parse(request.getContentType());

        RequestBody requestBody;
        // Source data wins when both it and a file are set.
        if (request.getSourceData() != null) {
            requestBody = RequestBodyUtil.create(mediaType, request.getSourceData());
        } else {
            requestBody = RequestBody.create(mediaType, request.getFile());
        }

        // Wrapping happens even without a listener, in which case CountingSink only counts bytes.
        requestBody = new CountingContentBody(requestBody, onProgressListener);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        addHeaders(request, builder);
        return builder.url(request.getUrl()).put(requestBody).build();
    }

    private com.squareup.okhttp.Request prepareHttpDelete(Request request) {
        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        addHeaders(request, builder);
        return builder.url(request.getUrl()).delete().build();
    }

    /**
     * The adapter reads lazily from the OkHttp body, which can be consumed only once. So only one
     * of getString or getInputStream should be used per response.
     */
    private Response newResponse(final com.squareup.okhttp.Response okHttpResponse) {
        return new Response() {
            @Override
            public int getCode() {
                return okHttpResponse.code();
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return okHttpResponse.body().byteStream();
            }

            @Override
            public String getString() throws IOException {
                return okHttpResponse.body().string();
            }

            @Override
            public long getContentLength() throws IOException {
                // OkHttp reports -1 when the body length is unknown.
                return okHttpResponse.body().contentLength();
            }
        };
    }

    /**
     * Starts from the factory's client and sets all three timeouts to the same number of seconds.
     */
    private static OkHttpClient createOkHttpClient(long timeoutInSeconds) {
        OkHttpClient okHttpClient = OkHttpClientFactory.createHttpClient();
        okHttpClient.setConnectTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        return okHttpClient;
    }

    /**
     * Decorates another body, forwarding its type and length, and routes the written bytes through
     * CountingSink to report progress.
     */
    private static class CountingContentBody extends RequestBody {

        private final RequestBody requestBody;
        private final AbstractEndPoint.OnProgressListener onProgressListener;

        public CountingContentBody(RequestBody requestBody, AbstractEndPoint.OnProgressListener onProgressListener) {
            this.requestBody = requestBody;
            this.onProgressListener = onProgressListener;
        }

        @Override
        public MediaType contentType() {
            return requestBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return requestBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            // Buffering in front of CountingSink lets the inner body write freely, while
            // CountingSink sees the data in the chunks the buffer emits.
            BufferedSink countingSink = Okio.buffer(new CountingSink(bufferedSink));
            requestBody.writeTo(countingSink);
            // Required: bytes still held in this buffer would otherwise never reach CountingSink
            // or the network, and the final progress call would be lost.
            countingSink.flush();
        }

        class CountingSink extends ForwardingSink {

            private long bytesWritten = 0;

            public CountingSink(Sink delegate) {
                super(delegate);
            }

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Counted after the delegate accepted the bytes, and cumulative across writes.
                // E.g. a 10000-byte body emitted as 8192 then 1808 bytes reports (8192, 10000),
                // then (10000, 10000). contentLength() here is the enclosing body's, asked again
                // on every write.
                bytesWritten += byteCount;
                if (onProgressListener != null) {
                    onProgressListener.onProgressChanged(bytesWritten, contentLength());
                }
            }
        }

    }

    /**
     * Builds a RequestBody from SourceData, so streamed content can be uploaded without a file.
     */
    public static class RequestBodyUtil {

        public static RequestBody create(final MediaType mediaType, final Request.SourceData sourceData) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    // If the size lookup fails, 0 is reported as the length.
                    long length = 0;
                    try {
                        length = sourceData.getContentLength();
                    } catch (IOException e) {
                        // Do nothing
                    }
                    return length;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Opens a fresh stream from SourceData on every call. The finally block closes
                    // it quietly, including when writeAll throws.
                    Source source = null;
                    try {
                        source = Okio.source(sourceData.getInputStream());
                        sink.writeAll(source);
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };
        }

    }

}
