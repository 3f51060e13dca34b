// Stand-in for the device's WebView (stubs/host, the README start's shadow): loads pages and calls the app's clients.
package com.soldevik.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WebView of a device, as far as the app uses it: a page the app asks for (file:///android_asset/
 * from the app's assets, http(s) fetched off the main thread, data handed over) is loaded, and the
 * app's WebViewClient and WebChromeClient hear of it as on a device: started, progress 100,
 * finished, or an error and then finished when the page can't be had. The page shows its text
 * (tags stripped), which Host.texts lists; follow() is a finger on one of its links.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    private static final AtomicInteger fetching = new AtomicInteger();
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @RealObject
    private WebView webView;
    private String url;
    private String html = "";
    private List<String> lines = Collections.emptyList();
    /** Counts loads, so a load stopped or overtaken by another reports nothing more. */
    private int load;

    /** Whether a page is being fetched from the network. */
    public static boolean busy() {
        return fetching.get() > 0;
    }

    /** The text the web view shows, a line a paragraph. */
    public static List<String> texts(WebView view) {
        Object shadow = Shadow.extract(view);
        return shadow instanceof DeviceWebView ? ((DeviceWebView) shadow).lines : Collections.emptyList();
    }

    /** A tap on the page's first link, or the one showing text: the client may take it, else it loads. */
    public static void follow(WebView view, String text) {
        DeviceWebView shadow = Shadow.extract(view);
        Matcher link = LINK.matcher(shadow.html);
        while (link.find()) {
            if (text == null || text.equals(plain(link.group(2)).trim())) {
                String target = URI.create(shadow.url).resolve(link.group(1).trim()).toString();
                WebViewClient client = shadow.getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(view, request(target))) {
                    view.loadUrl(target);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no such link on the page: " + text);
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        load(url, () -> {
            if (url.startsWith("file:///android_asset/")) {
                try (InputStream in = webView.getContext().getAssets().open(
                        Uri.decode(url.substring("file:///android_asset/".length())))) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return null;
        });
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        load("data:" + mimeType, () -> "base64".equals(encoding)
                ? new String(android.util.Base64.decode(data, 0), StandardCharsets.UTF_8)
                : URLDecoder.decode(data.replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        load(baseUrl != null ? baseUrl : "about:blank", () -> data);
    }

    private interface Page {
        /** The page at hand (null: it is on the network). */
        String get() throws IOException;
    }

    /**
     * Loads the page as a device does, after the app's call has returned: onPageStarted, then the
     * page (from the network on another thread), then progress 100 and onPageFinished, after
     * onReceivedError when it could not be had.
     */
    private void load(String url, Page local) {
        int current = ++load;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (current != load) {
                return;
            }
            this.url = url;
            if (getWebViewClient() != null) {
                getWebViewClient().onPageStarted(webView, url, null);
            }
            String page;
            try {
                page = local.get();
            } catch (IOException e) {
                main.post(() -> finish(current, null, e));
                return;
            }
            if (page != null) {
                main.post(() -> finish(current, page, null));
                return;
            }
            fetching.incrementAndGet();
            new Thread(() -> {
                String fetched = null;
                IOException failure = null;
                try {
                    fetched = fetch(url);
                } catch (IOException | RuntimeException e) {
                    failure = e instanceof IOException ? (IOException) e : new IOException(e);
                }
                String result = fetched;
                IOException failed = failure;
                main.post(() -> {
                    fetching.decrementAndGet();
                    finish(current, result, failed);
                });
            }, "WebView " + url).start();
        });
    }

    @Implementation
    protected void stopLoading() {
        load++;
    }

    @Implementation
    protected int getContentHeight() {
        return webView.getHeight() == 0 ? 0
                : Math.round((layout(webView.getWidth()).getHeight() + 2 * margin()) / webView.getResources().getDisplayMetrics().density);
    }

    /** As wide as it is let be, as high as its page (or as it is let be). */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY
                ? View.MeasureSpec.getSize(heightMeasureSpec) : layout(width).getHeight() + 2 * margin();
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
            height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
        }
        reflector(ViewReflector.class, webView).setMeasuredDimension(width, height);
    }

    /** Takes the place its parent gives it, as any view. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    private interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        void setMeasuredDimension(int measuredWidth, int measuredHeight);
    }

    /** The page: its background (white unless the app set one), its text over it. */
    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(getBackgroundColor() != 0 ? getBackgroundColor() : Color.WHITE);
        canvas.translate(margin(), margin());
        layout(webView.getWidth()).draw(canvas);
    }

    /** The page has come (or failed): progress 100 and finished, after the error if any. */
    private void finish(int current, String page, IOException failure) {
        if (current != load) {
            return;
        }
        if (failure != null) {
            page = "<h1>Webpage not available</h1><p>The webpage at " + url
                    + " could not be loaded because:</p><p>" + error(failure).getDescription() + "</p>";
        }
        html = page;
        lines = lines(page);
        webView.setWillNotDraw(false);
        webView.requestLayout();
        WebViewClient client = getWebViewClient();
        if (failure != null && client != null) {
            client.onReceivedError(webView, request(url), error(failure));
        }
        if (getWebChromeClient() != null) {
            getWebChromeClient().onProgressChanged(webView, 100);
        }
        if (client != null && current == load) {
            client.onPageFinished(webView, url);
        }
    }

    /** The page at url (a server's error page too). */
    private static String fetch(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        InputStream in = connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400
                ? ((HttpURLConnection) connection).getErrorStream() : connection.getInputStream();
        try (InputStream page = in) {
            return page == null ? "" : new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error(IOException failure) {
        return new WebResourceError() {
            public int getErrorCode() {
                return failure instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return failure instanceof UnknownHostException ? "net::ERR_NAME_NOT_RESOLVED" : "net::ERR_CONNECTION_REFUSED";
            }
        };
    }

    /** The page's text as shown: scripts, styles and the head dropped, blocks on lines of their own. */
    private static List<String> lines(String html) {
        String body = html.replaceAll("(?is)<(script|style|head|title)\\b.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</?(p|div|h[1-6]|li|ul|ol|tr|table|section|article)\\b[^>]*>", "\n");
        List<String> lines = new ArrayList<>();
        for (String line : plain(body).split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim().replaceAll("\\s+", " "));
            }
        }
        return lines;
    }

    private static String plain(String html) {
        return html.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /** The page's margin, 8 dp as a browser's. */
    private int margin() {
        return Math.round(8 * webView.getResources().getDisplayMetrics().density);
    }

    private StaticLayout layout(int width) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, webView.getResources().getDisplayMetrics()));
        // Text in the colour that stands out on the page's background.
        int background = getBackgroundColor();
        paint.setColor(background != 0 && Color.luminance(background) < 0.5f ? Color.WHITE : Color.BLACK);
        return StaticLayout.Builder.obtain(String.join("\n\n", lines), 0, String.join("\n\n", lines).length(), paint,
                Math.max(1, width - 2 * margin())).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
    }
}
