/*
 * Builds one HTTP call through a fluent builder and runs it synchronously on the app's shared
 * OkHttp client, wrapping the outcome in an ApiResponse. Callers chain setMethod, addParam,
 * addHeader and setSkipParams, then call execute, which turns the stored params into a URL query
 * or a JSON body, attaches every stored header and decompresses the reply by hand. Parameters and
 * headers live in insertion-ordered lists on the instance, so duplicates are kept and sent in the
 * order they were added. Failures before any HTTP status is known come back as status -1 with a
 * null body.
 */
package lt.velsanix.android.api;

import android.os.Build;

import androidx.core.util.Pair;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javolution.util.FastList;

import lt.velsanix.android.BuildConfig;
import lt.velsanix.android.VelsaNix;
import lt.velsanix.android.util.Utils;
import lt.velsanix.android.util.crypt.Base64;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Not thread-safe: the builder methods mutate shared lists with no synchronization, so one
 * instance should be built and executed on a single thread.
 */
public class ApiRequest {
    public enum ApiRequestMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * When true, params always go into the URL query, even for POST, and the POST body is left
     * empty.
     */
    private boolean skipParams = false;
    private final String url;
    private ApiRequestMethod method;
    /**
     * Values are mostly Strings; addParams can add other objects, which the URL path writes with
     * toString and the JSON path stores as-is.
     */
    private FastList<Pair<String, Object>> params;
    private FastList<Pair<String, String>> headers;

    public ApiRequest(String url) {
        this.url = url;
        this.method = ApiRequestMethod.GET;
        this.params = new FastList<Pair<String, Object>>();
        this.headers = new FastList<Pair<String, String>>();

        // Add default headers
        this.headers.add(new Pair<>("accept-encoding", "gzip,deflate"));
        this.headers.add(new Pair<>("x-os", "Android" + Build.VERSION.RELEASE + "\\1.7.29\\79"));
    }

    private String buildUrl() {
        log("* getUrl() *");

        // The bare URL is returned for POST, whose params go in the JSON body instead, and when
        // there are no params; for example, GET with ("q","a b") and ("n",5) gives url +
        // "?q=a+b&n=5", since URLEncoder turns spaces into '+'.
        if (!skipParams && (this.method.ordinal() == ApiRequestMethod.POST.ordinal() || (this.params == null || this.params.size() == 0))) {
            return url;
        }

        StringBuilder ret = new StringBuilder();

        boolean firstParam = true;
        for (Pair<String, Object> param : this.params) {
            // Remembered so that if this parameter fails to encode, the next one still opens the
            // query with '?' rather than '&'.
            boolean wasFirst = firstParam;
            if (firstParam) {
                ret.append("?");
                firstParam = false;
            } else
                ret.append("&");

            try {
                ret.append(URLEncoder.encode(param.first, "UTF-8"));
                ret.append("=");
                // Only String values are URL-encoded; other objects are appended raw through their
                // toString.
                if (param.second instanceof String)
                    ret.append(URLEncoder.encode((String) param.second, "UTF-8"));
                else
                    ret.append(param.second);
            } catch (UnsupportedEncodingException exc) {
                log("* Unable to add parameter + " + param.first + "=" + param.second + " * ");

                if (wasFirst)
                    firstParam = true;

                if (ret.length() > 0)
                    ret.deleteCharAt(ret.length() - 1);
            }
        }

        log("* getUrl() final url=[" + url + ret.toString() + "]");

        return url + ret.toString();
    }


    private void log(String message) {
        logException(message, null);
    }

    private void logException(String message, Exception thr) {
        Utils.log("ApiRequest", message, thr);
    }

    public ApiRequest addHeader(Pair<String, String> header) {
        if (this.headers == null)
            this.headers = new FastList<>();

        this.headers.add(header);
        return this;
    }

    public ApiRequest addHeader(String header, String value) {
        return addHeader(new Pair<String, String>(header, value));
    }

    public ApiRequest addIntParam(String key, int value) {
        return addParam(key, String.valueOf(value));
    }

    public ApiRequest addParam(String key, String value) {
        if (this.params == null)
            this.params = new FastList<Pair<String, Object>>();
        this.params.add(new Pair<String, Object>(key, value));
        return this;
    }

    public ApiRequest addParams(List<Pair<String, Object>> params) {
        if (params != null && params.size() > 0) {
            if (this.params == null)
                this.params = new FastList<Pair<String, Object>>();
            this.params.addAll(params);
        }

        return this;
    }

    public ApiResponse execute() {
        log("## Starting execution of query (Method: " + this.method + "(" + this.method.ordinal() + "), URL: " + buildUrl() + ")");

        URL url = null;
        try {
            // buildUrl is run a second time here after the log call above; it has no side effects
            // beyond logging, so both calls give the same string.
            url = new URL(buildUrl());
        } catch (MalformedURLException e) {
            return new ApiResponse(-1, null);
        }

        if (url == null || url.toString().length() == 0) {
            return new ApiResponse(-1, null);
        }

        Request.Builder request = new Request.Builder().url(url);
        switch (this.method) {
            case GET:
                request.get();
                break;
            case POST:
                // Check for request parameters
                JSONObject requestBodyJSON = null;
                // Each param becomes a key of one flat JSON object; a repeated key keeps only the
                // last value added.
                if (!skipParams && this.params != null && this.params.size() > 0) {
                    // Convert request parameters as a JSON body
                    requestBodyJSON = new JSONObject();
                    log("* Adding request parameters as json object *");
                    for (Pair<String, Object> param : this.params) {
                        log("* Adding request param to json object: key[" + param.first + "] value[" + param.second + "]");
                        try {
                            requestBodyJSON.put(param.first, param.second);
                        } catch (Exception exc) {
                            log("* Unable to add request param to json object: key[" + param.first + "] value[" + param.second + "]");
                        }
                    }
                } else if (!skipParams) {
                    // No parameters sent with request
                    log("* Request doest not have parameters *");
                }

                // Determine whether we need to send with or without an actual body
                if (requestBodyJSON != null)
                    log("* Request body contents: " + requestBodyJSON.toString());
                else {
                    log("* Using request header: content-length : 0");
                    // With no JSON the body is an empty string, so the length is declared as zero
                    // explicitly.
                    request.addHeader("content-length", "0");
                }

                // Construct the request body
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset" +
                        "=utf-8"), requestBodyJSON != null ? requestBodyJSON.toString() : "");

                // Add the body to the request
                request.post(requestBody);
                break;
            case PUT:
                log("* Using request header: content-length : 0");
                request.addHeader("content-length", "0");
                // PUT never sends params in a body; they reach the server only through the URL
                // query built by buildUrl.
                RequestBody body = RequestBody.create(null, new byte[]{});
                request.put(body);
                break;
            case DELETE:
                request.delete();
                break;
            default:
                log("Invalid request method: " + this.method);
                return null;
        }

        // Add header values
        boolean hasKeepAliveOrClose = false;
        if (this.headers != null && this.headers.size() > 0) {
            for (Pair<String, String> header : this.headers) {
                log("* Using request header: " + header.first + " : " + header.second.trim());
                request.addHeader(header.first, header.second);
                // The key must be exactly lowercase "connection" and the value "close" in any
                // case; anything else still gets Keep-Alive added below.
                if (header.first.equals("connection") && header.second.equalsIgnoreCase("close"))
                    hasKeepAliveOrClose = true;
            }
        } else {
            log("* Not using any header *");
        }

        if(!hasKeepAliveOrClose) {
            request.addHeader("connection", "Keep-Alive");
        }

        // Build request
        Request builtRequest = request.build();

        // Execute HTTP request and store response
        Response response = null;
        try {
            long requestStartedAt = System.currentTimeMillis();
            // Blocks the calling thread until the server answers, so execute must not run on the
            // main thread.
            response = VelsaNix.getInstance().getHttpClient().newCall(builtRequest).execute();
            if (BuildConfig.debug)
                log("* Request took: " + (System.currentTimeMillis() - requestStartedAt) + "*");
        } catch (Exception exc) {
            if (BuildConfig.debug)
                exc.printStackTrace();
            // Network and I/O failures carry the exception so callers can tell them from a
            // malformed URL, which returns -1 with none.
            return new ApiResponse(-1, null, exc);
        }

        if (response == null)
            return new ApiResponse(-1, null);

        int statusCode = response.code();

        // Extract response body
        String body = null;
        try {
            // Try to get a Content-Encoding header
            String contentEncoding = response.header("content-encoding", null);
            if (contentEncoding != null) {
                InputStream inputStream;
                // Check if was GZIP or DEFLATE header
                inputStream = response.body().byteStream();
                // Only gzip and deflate are inflated; any other encoding value is read from the
                // raw stream unchanged.
                if (contentEncoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                } else if (contentEncoding.equalsIgnoreCase("deflate")) {
                    // The true flag reads raw deflate data with no zlib header or checksum, so a
                    // zlib-wrapped deflate body would fail to inflate here.
                    inputStream = new InflaterInputStream(inputStream, new Inflater(true));
                }
                // IOUtils.toString without a charset decodes with the platform default, which is
                // UTF-8 on Android.
                body = IOUtils.toString(inputStream);

                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (Exception exc) {
                        if (BuildConfig.debug)
                            exc.printStackTrace();
                    }
            } else {
                body = response.body().string();
            }
        } catch (Exception exc2) {
            // Closing here releases the connection when reading fails; the status code is still
            // reported because the server did answer.
            response.close();
            if (BuildConfig.debug)
                exc2.printStackTrace();
            return new ApiResponse(statusCode, null, exc2);
        }

        if (body == null) {
            return new ApiResponse(statusCode, null);
        }

        // Log response
        log("* Got response:");
        log("** Status code: " + response.code() + " (" + response.message() + ")");
        log("** Response headers: ");
        // Header dumping is restricted to debug builds since it walks every header on each
        // response.
        if (BuildConfig.debug) {
            for (Map.Entry<String, List<String>> entry : response.headers().toMultimap().entrySet()) {
                log("*** " + entry.getKey() + ": " + entry.getValue().toString());
            }
        }

        log("** Response body: " + body);

        return new ApiResponse(statusCode, body);
    }

    /**
     * Determines whether parameters passed to this request are always sent in the URL query
     * instead of the request body
     *
     * @param skipParams Whether parameters should be sent in the URL query only.
     */
    public ApiRequest setSkipParams(boolean skipParams) {
        this.skipParams = skipParams;
        return this;
    }

    public ApiRequest addBasicAuth(String user, String password) {
        if (this.headers == null)
            this.headers = new FastList<Pair<String, String>>();

        String creds = user + ":" + password;
        // Credentials are joined as "user:password" and Base64-encoded as the HTTP Basic scheme
        // requires; calling this twice adds two authorization headers.
        this.headers.add(new Pair<String, String>("authorization", "Basic " + Base64.encode(creds.getBytes())));
        return this;

    }

    public ApiRequest setMethod(ApiRequestMethod method) {
        this.method = method;
        return this;
    }

    public static final class ApiJSONRequest extends ApiRequest {
        public ApiJSONRequest(String url) {
            super(url);
            // Added after the constructor's defaults, so it is sent after accept-encoding and
            // x-os.
            addHeader("accept", "application/json-deflate");
        }
    }
}
