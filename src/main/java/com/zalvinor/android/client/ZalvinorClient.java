/*
 * Fetches flashcards, pages and images from the study server and sends login and registration
 * requests. Requests run through one shared HttpClient and context whose cookie store keeps the
 * session between calls. Each request is built by appending path segments to endpoint and goes
 * through execute, which adds the client headers. Each reply is read as a JSON type/message
 * envelope, and any failure is rethrown as ZalvinorClientException. Card HTML is rewritten so
 * every img tag carries its image inline as a base64 data URI. init must be called first.
 */
package com.zalvinor.android.client;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ZalvinorClient {

    /**
     * Set by init from the app's package versionName, or empty when the package lookup fails;
     * execute sends it on every request, and it is null until init runs.
     */
    private static String VERSION;
    /**
     * client, context and store are process-wide singletons built once in the static block; every
     * request shares the same context, so cookies set by a login reply are sent on later requests.
     */
    private static HttpClient client;
    private static HttpContext context;
    private static CookieStore store;

    /**
     * Base URL for all calls, read from the zalvinor.endpoint system property with a built-in
     * default; path segments are appended directly, so it must end with a slash.
     */
    private static String endpoint = System.getProperty("zalvinor.endpoint", "http://www.studyhost.example/touch/");

    static {
        client = new DefaultHttpClient();
        context = new BasicHttpContext();
        store = new ZalvinorCookieStore();

    }

    /**
     * Must run before any request: it attaches the persistent cookie store to the shared context,
     * which otherwise carries none, and records the app version for the request header.
     */
    public static void init (Activity activity) {
        context.setAttribute(ClientContext.COOKIE_STORE, store);
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            VERSION = "";
        }
    }

    /**
     * Returns the server's message field unchanged; any failure, including an error-type reply,
     * becomes a ZalvinorClientException holding only the original message.
     */
    public static String getFlashcards(String testId) throws ZalvinorClientException {

        try {
            HttpGet request = new HttpGet(endpoint + "flashcards/" + testId);
            ZalvinorHttpEntity response = execute(request);
            return response.asMessage();
        } catch (Exception e) {
            throw new ZalvinorClientException(e.getMessage());
        }

    }

    /**
     * The credentials are sent as one JSON object passed through ZalvinorCoder.encode and posted
     * as the single form field data. Nothing is returned on success, and any cookie the reply sets
     * is kept in the shared store.
     */
    public static void loginUser (String username, String password, String remember, String testId) throws ZalvinorClientException {

        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            data.put("password", password);
            data.put("remember", remember);
            String encrypted = ZalvinorCoder.encode(data.toString());

            List<NameValuePair> params = new ArrayList<NameValuePair>(4);
            params.add(new BasicNameValuePair("data", encrypted));
            HttpPost request = new HttpPost(endpoint + "login/" + testId);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(entity);
            ZalvinorHttpEntity response = execute(request);
            // Called only for its check: an error-type reply throws here and is rethrown below.
            response.asMessage();

        } catch (Exception e) {
            throw new ZalvinorClientException(e.getMessage());
        }

    }

    /**
     * Same request shape as loginUser, posting username, both password entries and email to
     * register/ plus the test id.
     */
    public static void registerUser (String username, String email, String password, String verify, String testId) throws ZalvinorClientException {

        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            data.put("password", password);
            data.put("password2", verify);
            data.put("email", email);
            String encrypted = ZalvinorCoder.encode(data.toString());

            List<NameValuePair> params = new ArrayList<NameValuePair>(4);
            params.add(new BasicNameValuePair("data", encrypted));
            HttpPost request = new HttpPost(endpoint + "register/" + testId);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(entity);
            ZalvinorHttpEntity response = execute(request);
            response.asMessage();

        } catch (Exception e) {
            throw new ZalvinorClientException(e.getMessage());
        }

    }

    /**
     * The segments are joined with a trailing slash, so test 7, card 12 and answer 1 give
     * flashcard/7/12/1/. The returned HTML has every matched img tag replaced by an inline image.
     */
    public static String getFlashcard(String testId, String id, String answer) throws ZalvinorClientException {

        try {
            HttpGet request = new HttpGet(endpoint + "flashcard/" + testId + "/" + id + "/" + answer + "/");
            ZalvinorHttpEntity response = execute(request);
            String html = response.asMessage();
            html = processFlashcardImages(html);
            return html;
        } catch (Exception e) {
            throw new ZalvinorClientException(e.getMessage());
        }

    }

    public static String getPages(String testId) throws ZalvinorClientException {

        try {
            HttpGet request = new HttpGet(endpoint + "pages/" + testId);
            ZalvinorHttpEntity response = execute(request);
            String result = response.asMessage();

            // The message is itself a JSON object mapping page keys to HTML; each value has its
            // images inlined and is written back under the same key before the object is
            // serialized again.
            JSONObject data = new JSONObject(result);
            Iterator<String> keys = data.keys();

            while( keys.hasNext() ) {
                String key = keys.next();
                String html = data.getString(key);
                html = processFlashcardImages(html);
                data.put(key, html);
            }

            return data.toString();
        } catch (Exception e) {
            throw new ZalvinorClientException(e.getMessage());
        }

    }

    /**
     * Each match spans a whole img tag, and group 1 captures the src value without quotes; a space
     * must come before src. The tag is replaced by the result of processFlashcardImage, so its
     * other attributes are dropped: <img class="c" src="a.png"> becomes <img
     * src="data:image/png;base64,..." alt="">.
     */
    private static String processFlashcardImages(String html) {

        StringBuffer sb = new StringBuffer();
        Pattern p = Pattern.compile("<img.*?\\s+src=\"?([^\"]*)\"?.*?>", 0);
        Matcher m = p.matcher(html);

        while (m.find()) {
            String src = m.group(1);
            String encoded = processFlashcardImage(src);
            m.appendReplacement(sb, encoded);
            try {
                // Pauses 100 ms after each image, so a card with ten images spends at least one
                // second here.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        // Copies the text after the last matched tag; without this the end of the HTML would be
        // lost.
        m.appendTail(sb);

        return sb.toString();

    }

    /**
     * This method returns an HTML image tag with the source encoded in Base64 instead of a url.
     * @param src URL to image
     * @return Self contained image tag with encoded image
     */
    private static String processFlashcardImage(String src) {
        // On any failure the tag is replaced by plain text: the URL (encoded if encodeURL
        // succeeded), a semicolon and the exception message, so one broken image does not fail the
        // whole card.
        try {
            src = encodeURL(src);
            HttpGet request = new HttpGet(src);
            ZalvinorHttpEntity response = execute(request);
            byte[] bytes = response.asByteArray();
            String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // The MIME type comes from the image response's Content-Type header.
            String mimetype = response.getContentType();
            return "<img src=\"data:" + mimetype + ";base64," + encoded + "\" alt=\"\">";
        } catch (Exception e) {
            return src + "; " + e.getMessage();
        }

    }

    private static String encodeURL(String url) throws URISyntaxException, MalformedURLException {
        URL u = new URL(url);
        String query = u.getQuery();
        if (query != null) {
            // The URI constructor always quotes %, so decoding first keeps %20 from turning into
            // %2520; this decoding also turns + into a space.
            query = URLDecoder.decode(query);
        }

        URI uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), query, null);
        return uri.toASCIIString();
    }

    /**
     * Runs the request on the shared context, so stored cookies are sent and new ones saved. The
     * status code is not examined: the body is wrapped whatever the status.
     */
    private static ZalvinorHttpEntity execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        request.setHeader("User-Agent", "zalvinor-android-client");
        request.setHeader("Zalvinor-Client-Version", VERSION);
        HttpResponse response = client.execute(request, context);
        return new ZalvinorHttpEntity(response.getEntity());
    }

    /**
     * Deletes every persisted cookie, so later requests carry none.
     */
    public static void logout() {
        store.clear();
    }

}
