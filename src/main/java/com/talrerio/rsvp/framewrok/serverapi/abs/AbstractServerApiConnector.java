/*
 * Sends form-encoded POST, query-string GET and DELETE requests to a REST API and wraps each
 * outcome in a RemoteResponseString made of a success flag, the body text and a status code.
 * Subclasses call the protected perform methods. These turn a ParamBuilder's typed params into
 * form fields or query pairs, add app_type and the token held by UserManager, and run the call
 * synchronously on a lazily built OkHttpClient. The perform methods do not throw. An exception
 * becomes a failed response with code 0, and a connector holding a null context returns the "Out
 * of context" result.
 */
package com.talrerio.rsvp.framewrok.serverapi.abs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talrerio.rsvp.TalreRioApplication;
import com.talrerio.rsvp.framewrok.managers.UserManager;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ArrayParam;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.BaseParam;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.IntArrayParam;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.TextParam;
import com.talrerio.rsvp.framewrok.serverapi.abs.params.TwoDArrayParam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class AbstractServerApiConnector {

    /**
     * Built on first use by getHTTPClient and then reused for every request from this instance;
     * each connector owns its own client.
     */
    private OkHttpClient okHttpClient = null;

    /**
     * May be null; the perform methods still send the request but then return the "Out of context"
     * response instead of the server's reply.
     */
    private Context context;

    /**
     * Null means the default base URL is used; see getBaseUrl.
     */
    private String customBaseUrl;

    /**
     * Static, so all connector instances share the same ten threads; tasks beyond ten wait in the
     * pool's queue until a thread frees up.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(10);

    /**
     * Only warns: with no network a toast is shown, but the connector is still built and later
     * requests end in the exception path.
     */
    public AbstractServerApiConnector(Context context) {
        this.context = context;
        if (!isNetworkAvailable()) {
            // Posted to the main looper because the constructor may run on a worker thread, where
            // a Toast can't be shown directly.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> Toast.makeText(context, "No internet connection!", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Same as the other constructor, but requests go to baseUrl unless the rsvp.api.url property
     * overrides it.
     */
    public AbstractServerApiConnector(Context context, String baseUrl) {
        this.context = context;
        this.customBaseUrl = baseUrl;
        if (!isNetworkAvailable()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> Toast.makeText(context, "No internet connection!", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Runs the runnable on the shared pool; the perform methods block until the server answers, so
     * they belong inside such a task rather than on the UI thread.
     */
    public static void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    /**
     * Synchronized so two threads reaching an unbuilt client at once don't build two; connects
     * time out after 15 s, reads and writes after 35 s, and OkHttp retries failed connections.
     */
    private synchronized OkHttpClient getHTTPClient() {
        if (this.okHttpClient == null) {
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            builder.readTimeout(35000, TimeUnit.MILLISECONDS);
            builder.connectTimeout(15000, TimeUnit.MILLISECONDS);
            builder.writeTimeout(35000, TimeUnit.MILLISECONDS);
            builder.retryOnConnectionFailure(true);
            this.okHttpClient = builder.build();
        }
        return this.okHttpClient;
    }

    private String getBaseUrl() {
        // endUrl is appended directly, so a custom base URL needs its trailing slash. The system
        // property "rsvp.api.url", when set, replaces the base of every connector.
        return System.getProperty("rsvp.api.url", customBaseUrl == null ? "https://api.invites.example/api/v1/" : customBaseUrl);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Posts with only the automatic fields: app_type, plus in_app_token and os_type when a token
     * is held.
     */
    protected RemoteResponseString performHTTPPost(String endUrl) {
        return performHTTPPost(endUrl, new ParamBuilder());
    }

    protected RemoteResponseString performHTTPPost(String endUrl, ParamBuilder paramBuilder) {
        // in_app_token and os_type=1 go in only when a non-empty token is held, while app_type=1
        // is added to every post.
        if (UserManager.INSTANCE.getInAppToken() != null && !UserManager.INSTANCE.getInAppToken().isEmpty()) {
            paramBuilder.addURLEncodedText("in_app_token", UserManager.INSTANCE.getInAppToken());
            paramBuilder.addURLEncodedText("os_type", "1");
        }
        try {

            paramBuilder.addURLEncodedText("app_type", "1");
            FormBody.Builder formBody = new FormBody.Builder();
            // HashMap order is unspecified, so fields reach the body in no fixed order.
            HashMap<String, BaseParam> paramHashMap = paramBuilder.build();
            for (String key : paramHashMap.keySet()) {
                BaseParam baseParam = paramHashMap.get(key);
                // Each element becomes its own field named key[], e.g. tags=[a,b] sends tags[]=a
                // and tags[]=b.
                if (baseParam instanceof ArrayParam) {
                    for (int i = 0; i < ((ArrayParam) baseParam).getValue().size(); i++)
                        formBody.add(key + "[]", "" + ((ArrayParam) baseParam).getValue().get(i));
                } else if (baseParam instanceof IntArrayParam) {
                    // The plain key is kept and each number is wrapped in brackets, e.g. ids=[3,7]
                    // sends ids=[3] and ids=[7].
                    for (int i = 0; i < ((IntArrayParam) baseParam).getValue().size(); i++)
                        formBody.add(key, "[" + ((IntArrayParam) baseParam).getValue().get(i) + "]");
                } else if (baseParam instanceof TextParam) {
                    // A null text value leaves the field out entirely instead of sending an empty
                    // string.
                    if (((TextParam) baseParam).getValue() != null)
                        formBody.add(key, "" + ((TextParam) baseParam).getValue());
                } else if (baseParam instanceof TwoDArrayParam) {
                    // Each entry becomes key[][entryKey]=value after the param's addition is
                    // removed from key as a regex, e.g. key guests_2, addition _2 and entry
                    // name=Ann give guests[][name]=Ann. Entries are removed as they are sent, so
                    // the param's map is empty afterwards.
                    Iterator<Map.Entry<String, String>> eintries = ((TwoDArrayParam) baseParam).getValue().entrySet().iterator();
                    while (eintries.hasNext()) {
                        Map.Entry<String, String> entry = eintries.next();
                        formBody.add(key.replaceAll(((TwoDArrayParam) baseParam).getAddition(), "") + "[][" + entry.getKey() + "]", "" + entry.getValue());
                        eintries.remove();
                    }
                }
            }
            Request request = new Request.Builder()
                    .url(getBaseUrl() + endUrl)
                    .post(formBody.build())
                    .build();

            // Synchronous call: this thread waits for the response or a timeout.
            Response response = getHTTPClient().newCall(request).execute();
            String responseText = "";
            if (response.body() != null) {
                // The body is read into a string before the response is closed, since it can't be
                // read after closing.
                responseText = response.body().string();
            }
            // With no context the server's reply is dropped after the call and the generic failure
            // is returned instead.
            if (context != null) {
                // Both 200 and 201 count as success; any other code is a failure that still
                // carries the body text and the code.
                if (response.code() != 200 && response.code() != 201) {
                    RemoteResponseString remoteResponse = new RemoteResponseString(false, responseText, response.code());
                    response.close();
                    return remoteResponse;
                } else {
                    RemoteResponseString remoteResponse = new RemoteResponseString(true, responseText, response.code());
                    response.close();
                    return remoteResponse;
                }
            } else
                return getOutOfContextRemoteResponse();
        } catch (Exception ex) {
            // Timeouts, I/O errors and any other exception end here and are reported with status
            // code 0 and the exception message as the text.
            Timber.e("Error on " + endUrl + " : " + ex.getMessage());
            if (context != null)
                return new RemoteResponseString(false, ex.getMessage(), 0);
            else
                return getOutOfContextRemoteResponse();
        }
    }

    /**
     * Shared failure result when no context is held: success false, text "Out of context", code 0.
     */
    private RemoteResponseString getOutOfContextRemoteResponse() {
        return new RemoteResponseString(false, "Out of context", 0);
    }

    protected RemoteResponseString performHTTPGet(String endUrl) {
        return performHTTPGet(endUrl, new ParamBuilder());
    }

    /**
     * Defaults to prefixing the base URL and appending the token.
     */
    protected RemoteResponseString performHTTPGet(String endUrl, ParamBuilder paramBuilder) {
        return performHTTPGet(endUrl, paramBuilder, true, true);
    }

    /**
     * withBaseUrl false lets endUrl be a full URL; useToken false leaves in_app_token out of the
     * query.
     */
    protected RemoteResponseString performHTTPGet(String endUrl, ParamBuilder paramBuilder, boolean withBaseUrl, boolean useToken) {
        try {
            // The first pair gets "?" and later ones "&", chosen by whether anything has been
            // appended yet; e.g. a=1 then b=2 yields ?a=1&b=2.
            StringBuilder paramString = new StringBuilder();
            HashMap<String, BaseParam> paramHashMap = paramBuilder.build();
            for (String key : paramHashMap.keySet()) {
                BaseParam baseParam = paramHashMap.get(key);
                // IntArrayParam matches none of these branches, so such a param adds nothing to a
                // GET query.
                if (baseParam instanceof TextParam) {
                    String value = ((TextParam) baseParam).getValue();

                    paramString.append((paramString.length() == 0) ? "?" : "&");
                    paramString.append(key);
                    paramString.append("=");
                    paramString.append(value);
                }
                if (baseParam instanceof ArrayParam) {
                    for (String element : ((ArrayParam) baseParam).getValue()) {
                        paramString.append((paramString.length() == 0) ? "?" : "&");
                        paramString.append(key);
                        paramString.append("[]=");
                        paramString.append(element);
                    }
                }
                // Here the key is used unchanged, with no addition stripped as in POST; entries
                // are still drained from the map.
                if (baseParam instanceof TwoDArrayParam) {
                    Iterator<Map.Entry<String, String>> eintries = ((TwoDArrayParam) baseParam).getValue().entrySet().iterator();
                    while (eintries.hasNext()) {
                        Map.Entry<String, String> entry = eintries.next();
                        paramString.append((paramString.length() == 0) ? "?" : "&");
                        paramString.append(key);
                        paramString.append("[][");
                        paramString.append(entry.getKey());
                        paramString.append("]=");
                        paramString.append(entry.getValue());
                        eintries.remove();
                    }
                }
            }

            if (useToken) {
                paramString.append((paramString.length() == 0) ? "?" : "&");
                paramString.append("in_app_token=");
                paramString.append(UserManager.INSTANCE.getInAppToken());
            }
            // app_type=1 always ends the query, e.g. ?a=1&in_app_token=T&app_type=1.
            paramString.append((paramString.length() == 0) ? "?" : "&").append("app_type=1");
            Request request = new Request.Builder()
                    .url((withBaseUrl ? getBaseUrl() : "") + endUrl + paramString.toString())
                    .build();

            Response response = getHTTPClient().newCall(request).execute();
            String responseText = "";
            if (response.body() != null) {
                responseText = response.body().string();
            }

            if (context != null) {
                // Only 200 counts as success for GET; 201 or any other code is a failure.
                if (response.code() != 200) {
                    RemoteResponseString remoteResponse = new RemoteResponseString(false, responseText, response.code());
                    response.close();
                    return remoteResponse;
                } else {
                    RemoteResponseString remoteResponse = new RemoteResponseString(true, responseText, response.code());
                    response.close();
                    return remoteResponse;
                }
            } else
                return getOutOfContextRemoteResponse();
        } catch (Exception ex) {
            // Logged under its own tag; the result follows the same code-0 rule as POST.
            Timber.tag("HTTPsss").e("Error on " + endUrl + " : " + ex.getMessage());
            if (context != null)
                return new RemoteResponseString(false, ex.getMessage(), 0);
            else
                return getOutOfContextRemoteResponse();
        }
    }

    /**
     * hasParam tells whether endUrl already holds a query string: events/5 with false gives
     * events/5?in_app_token=T&app_type=1, while events?id=5 with true continues with
     * &in_app_token=T.
     */
    protected RemoteResponseString performHTTPDelete(String endUrl, boolean hasParam) {
        try {
            StringBuilder paramString = new StringBuilder();
            paramString.append(endUrl);
            paramString.append((hasParam) ? "&" : "?");
            paramString.append("in_app_token=");
            paramString.append(UserManager.INSTANCE.getInAppToken());
            paramString.append("&app_type=1");
            Request request = new Request.Builder()
                    .url(getBaseUrl() + paramString.toString())
                    .delete()
                    .build();
            Response response = getHTTPClient().newCall(request).execute();
            String responseText = "";
            if (response.body() != null) {
                responseText = response.body().string();
            }

            if (context != null) {
                // Only 200 counts as success for DELETE.
                if (response.code() == 200) {
                    RemoteResponseString remoteResponse = new RemoteResponseString(true, responseText, response.code());
                    return remoteResponse;
                } else {
                    RemoteResponseString remoteResponse = new RemoteResponseString(false, responseText, response.code());
                    return remoteResponse;
                }
            } else
                return getOutOfContextRemoteResponse();
        } catch (Exception ex) {
            // Logs the plain endpoint, not the URL carrying the token
            Timber.e("Error on " + endUrl + " : " + ex.getMessage());
            if (context != null)
                return new RemoteResponseString(false, ex.getMessage(), 0);
            else
                return getOutOfContextRemoteResponse();
        }
    }

    /**
     * Asks TalreRioApplication.context, not the constructor's context; a missing
     * ConnectivityManager or no connected active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) TalreRioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean res = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            res = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return res;
    }

}
