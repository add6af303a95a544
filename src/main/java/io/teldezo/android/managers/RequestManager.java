/*
 * Builds the app's HTTP calls to its web service and queues them through one Volley RequestQueue
 * held by a lazily created singleton. setApplicationContext must run before any endpoint method:
 * it installs a process-wide CookieManager and creates the queue, and every endpoint method reads
 * its path from the context's string resources. Most public methods fill a map of form fields and
 * hand it to sendPOSTRequest. That method calls createPostRequest to join the server address,
 * path, query and form-encoded body and to set device and session headers through addAuthHeader,
 * and then sendRequest attaches a retry policy and queues it. Outcomes reach the
 * TeldeZoResponseListener passed in, with the result class given to JacksonJsonRequest, while
 * photo download and upload bypass Volley and use HttpURLConnection directly.
 */
package io.teldezo.android.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import io.teldezo.android.TeldeZoApplication;
import io.teldezo.android.R;
import io.teldezo.android.helpers.DateHelper;
import io.teldezo.android.helpers.OneTimeLocationHelper;
import io.teldezo.android.model.ws.results.CategoryList;
import io.teldezo.android.model.ws.results.DefinedRequestList;
import io.teldezo.android.model.ws.results.Filter;
import io.teldezo.android.model.ws.results.Hobby;
import io.teldezo.android.model.ws.results.HobbyList;
import io.teldezo.android.model.ws.results.Language;
import io.teldezo.android.model.ws.results.LanguageList;
import io.teldezo.android.model.ws.results.MessageList;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.Photo;
import io.teldezo.android.model.ws.results.ProfileSettings;
import io.teldezo.android.model.ws.results.RequestList;
import io.teldezo.android.model.ws.results.Status;
import io.teldezo.android.model.ws.results.User;
import io.teldezo.android.model.ws.results.UserAuth;
import io.teldezo.android.model.ws.results.UserList;
import io.teldezo.android.requests.JacksonJsonRequest;
import io.teldezo.android.requests.TeldeZoResponseListener;
import io.teldezo.android.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Manages the network requests.
 *
 */
public final class RequestManager {

    /**
     * static final String TAG
     **/
    private final static String TAG = "RequestManager";
    /**
     * private ObjectMapper mObjectMapper
     **/
    private ObjectMapper mObjectMapper;
    /**
     * application context
     */
    private Context mApplicationContext;

    /**
     * Gets the instance of this singleton class
     *
     * @return
     */
    public static synchronized RequestManager getInstance() {
        // Synchronized lazy creation, so concurrent first callers share one instance. The instance
        // it returns still has no context or queue until setApplicationContext is called on it.
        if (sINSTANCE == null) {
            sINSTANCE = new RequestManager();
        }
        return sINSTANCE;
    }

    /**
     * Leaves the context and queue null; both come from setApplicationContext. Every endpoint
     * method reads its path through the context, so that call has to come first. The single
     * ObjectMapper created here is shared by all JSON body builders.
     */
    private RequestManager() {
        mRequestQueue = null;
        mApplicationContext = null;
        mObjectMapper = new ObjectMapper();
        // A one-thread scheduled pool, wrapped by an ExecutorDelivery so that anything delivered
        // through it runs on that pool's thread rather than the main thread.
        mOfflineScheduleTaskExecutor = Executors.newScheduledThreadPool(1);
        mOfflineResponseDelivery = new ExecutorDelivery(mOfflineScheduleTaskExecutor);
    }

    /**
     * If called, it will remove all stored cookies
     */
    public static void removeAllCookies() {
        // Relies on setApplicationContext having installed a CookieManager as the JVM-wide default
        // handler. The cast and the removal act on that shared store, so every connection in the
        // process loses its cookies at once.
        CookieManager msCookieManager = ((CookieManager) CookieHandler.getDefault());
        msCookieManager.getCookieStore().removeAll();
    }

    /**
     * Header names that addAuthHeader writes on each request it is given. The values come from
     * TeldeZoApplication and the app's version number.
     */
    private static final String DEVICE_ID_HEADER_NAME = "deviceid";
    private static final String DEVICE_LANGUAGE_HEADER_NAME = "language";
    private static final String AUTHORIZATION_HEADER_NAME = "sessiontoken";
    private static final String DEVICE_LANGUAGE_HEADER_OS = "deviceos";
    private static final String DEVICE_LANGUAGE_HEADER_VERSION = "version";
    /**
     * Per-attempt socket timeout in milliseconds (30 s), used by sendRequest when it builds the
     * DefaultRetryPolicy.
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 30000;
    /**
     * Created once in setApplicationContext and read through the synchronized getRequestQueue.
     */
    private RequestQueue mRequestQueue = null;
    private static RequestManager sINSTANCE = null;
    private String mDeviceId;
    /**
     * Single worker thread backing mOfflineResponseDelivery; both are built in the constructor and
     * kept for the singleton's lifetime.
     */
    private ScheduledExecutorService mOfflineScheduleTaskExecutor;
    private ResponseDelivery mOfflineResponseDelivery;

    /**
     * @param pContext
     */
    public void setApplicationContext(Context pContext) {
        // Stored before the queue check below, so a null context leaves the queue unset and leaves
        // isNetworkOnline and all endpoint methods without a context to work with.
        mApplicationContext = pContext;
        String deviceModel = null;
        if (Build.MODEL != null)
            deviceModel = Build.MODEL.replace(" ", "_");

        // set default cookie handler
        CookieManager msCookieManager = new CookieManager();
        // Replaces the JVM-wide default handler on every call, so cookies held by an earlier
        // CookieManager are not carried over. URL connections made in this process, such as those
        // in the photo methods, consult this default for cookies.
        CookieHandler.setDefault(msCookieManager);

        // Only the first call with a non-null context builds the queue. Later calls keep the
        // existing queue even when a different context is passed, although they still swap in a
        // new cookie manager. Volley.newRequestQueue also starts the queue's dispatcher threads.
        if (mRequestQueue == null && mApplicationContext != null) {
            mRequestQueue = Volley.newRequestQueue(mApplicationContext);
        }
    }

    /**
     * @return
     */
    public ObjectMapper getObjectMapper() {
        // Shared Jackson mapper; the JSON body builders serialize their bodies with it, and
        // callers can use the same configuration.
        return mObjectMapper;
    }

    /**
     * @return
     */
    public synchronized RequestQueue getRequestQueue() {
        // Returns null until setApplicationContext has run with a non-null context.
        return mRequestQueue;
    }

    /**
     * Returns true when the network of type 0 is connected, otherwise when the network of type 1
     * is. Connected networks of any other type are not checked, so they count as offline here.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            // A null context or a missing service throws here, and the catch below turns that into
            // false.
            ConnectivityManager cm = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(0);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                // The second type is only consulted when the first is absent or not CONNECTED.
                // States such as CONNECTING count as offline.
                netInfo = cm.getNetworkInfo(1);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            Log.d(RequestManager.TAG, e.getMessage(), e);
            return false;
        }
        return status;

    }

    /**
     * @param pRequest
     */
    public void addHeaders(JacksonJsonRequest pRequest) {
    }

    /**
     * Create a POST request
     *
     * @param pListener
     * @param pRestPath
     * @param pParams
     * @param pBody
     * @param pClazz
     * @param token
     * @return
     */
    private <T> JacksonJsonRequest<T> createPostRequest(final TeldeZoResponseListener pListener,
                                                        final String pRestPath,
                                                        final Map<String, String> pParams,
                                                        final Map<String, String> pBody,
                                                        final Class<T> pClazz, String token) {
        JacksonJsonRequest<T> request = null;
        // Falls back to a bundled base address when the application has none yet, choosing the
        // public or local resource by TeldeZoApplication.isPublicVersion. Among the builders, only
        // this one and createDELETERequest apply this fallback.
        String baseServer = TeldeZoApplication.getServerAddress();
        if (StringUtils.isEmpty(baseServer)) {
            if (TeldeZoApplication.isPublicVersion)
                baseServer = mApplicationContext.getString(R.string.baseWsURLForInitRequestPublic);
            else
                baseServer = mApplicationContext.getString(R.string.baseWsURLForInitRequestLocal);
        }
        // Example: base B and path x/y give B/x/y. With URL parameters {a: "1 2"},
        // appendGetParameters makes B/x/y?a=1+2. The endpoint methods here pass an empty URL map,
        // so their URLs carry no query.
        String url = String.format("%s/%s", baseServer, pRestPath);
        url = appendGetParameters(url, pParams);

        // Empty header map. The form body comes from appendPostParameters, which drops fields with
        // empty keys or values before the server sees them.
        request = new JacksonJsonRequest<T>(Request.Method.POST,
                url,
                new HashMap<String, String>(),
                appendPostParameters(pBody),
                pListener,
                pClazz);

        addHeaders(request);
        // Called even when token is null. addAuthHeader then skips only the sessiontoken header
        // and still sets the device headers, so unauthenticated calls such as registration carry
        // device id, language, OS and version.
        addAuthHeader(request, token);
        return request;
    }

    private <T> JacksonJsonRequest<T> createPostJSONRequest(final TeldeZoResponseListener pListener,
                                                            final String pRestPath,
                                                            final Map<String, String> pParams,
                                                            final Object pBody,
                                                            final Class<T> pClazz,
                                                            String token) {
        JacksonJsonRequest<T> request = null;
        try {

            // Uses getServerAddress as it is, without the resource fallback that createPostRequest
            // applies.
            final String url = String.format("%s/%s", TeldeZoApplication.getServerAddress(), pRestPath);

            // The body is the Jackson serialization of pBody, so any bean or map can be sent. A
            // serialization IOException jumps to the catch while request is still null.
            request = new JacksonJsonRequest<T>(Request.Method.POST,
                    appendGetParameters(url, pParams),
                    new HashMap<String, String>(),
                    mObjectMapper.writeValueAsString(pBody),
                    pListener,
                    pClazz);

        } catch (IOException ioException) {
            // The listener's onErrorHTTP receives a VolleyError wrapping the IOException, together
            // with a null request, because construction had not completed.
            Log.d(RequestManager.TAG, ioException.getMessage(), ioException);
            if (pListener != null) {
                pListener.onErrorHTTP(new VolleyError(ioException), request);
            }
        }

        addHeaders(request);
        // Marks the body as UTF-8 JSON, replacing the form body type.
        request.setBodyContentType("application/json; charset=utf-8");
        // Unlike createPostRequest, a null token skips addAuthHeader entirely, so no device
        // headers are added either.
        if (token != null)
            addAuthHeader(request, token);
        return request;
    }

    /**
     * Same steps as createPostJSONRequest: address without fallback, Jackson body, JSON content
     * type and headers only for a non-null token. The only difference is the PUT method.
     */
    private <T> JacksonJsonRequest<T> createPutJSONRequest(final TeldeZoResponseListener pListener,
                                                            final String pRestPath,
                                                            final Map<String, String> pParams,
                                                            final Object pBody,
                                                            final Class<T> pClazz,
                                                            String token) {
        JacksonJsonRequest<T> request = null;
        try {

            final String url = String.format("%s/%s", TeldeZoApplication.getServerAddress(), pRestPath);

            request = new JacksonJsonRequest<T>(Request.Method.PUT,
                    appendGetParameters(url, pParams),
                    new HashMap<String, String>(),
                    mObjectMapper.writeValueAsString(pBody),
                    pListener,
                    pClazz);

        } catch (IOException ioException) {
            Log.d(RequestManager.TAG, ioException.getMessage(), ioException);
            if (pListener != null) {
                pListener.onErrorHTTP(new VolleyError(ioException), request);
            }
        }

        addHeaders(request);
        request.setBodyContentType("application/json; charset=utf-8");
        if (token != null)
            addAuthHeader(request, token);
        return request;
    }

    /**
     * Same steps as createPostJSONRequest with the DELETE method. It carries a JSON body, unlike
     * createDELETERequest, which sends none.
     */
    private <T> JacksonJsonRequest<T> createDeleteJSONRequest(final TeldeZoResponseListener pListener,
                                                            final String pRestPath,
                                                            final Map<String, String> pParams,
                                                            final Object pBody,
                                                            final Class<T> pClazz,
                                                            String token) {
        JacksonJsonRequest<T> request = null;
        try {

            final String url = String.format("%s/%s", TeldeZoApplication.getServerAddress(), pRestPath);

            request = new JacksonJsonRequest<T>(Request.Method.DELETE,
                    appendGetParameters(url, pParams),
                    new HashMap<String, String>(),
                    mObjectMapper.writeValueAsString(pBody),
                    pListener,
                    pClazz);

        } catch (IOException ioException) {
            Log.d(RequestManager.TAG, ioException.getMessage(), ioException);
            if (pListener != null) {
                pListener.onErrorHTTP(new VolleyError(ioException), request);
            }
        }

        addHeaders(request);
        request.setBodyContentType("application/json; charset=utf-8");
        if (token != null)
            addAuthHeader(request, token);
        return request;
    }

    /**
     * @param pListener
     * @param pRestPath
     * @param pParams
     * @param pClazz
     * @param pUseBasicAuthentication
     * @return
     */
    private <T> JacksonJsonRequest<T> createGETRequest(final TeldeZoResponseListener pListener,
                                                       final String pRestPath,
                                                       final Map<String, String> pParams,
                                                       final Class<T> pClazz,
                                                       final boolean pUseBasicAuthentication) {

        // A true flag passes a non-null token to the String overload, so it adds the auth and
        // device headers. A false flag passes null, and the request goes without them.
        String authHeader = null;
        try {
            if (pUseBasicAuthentication) {
                authHeader = "";
            }
        } catch (Exception e) {
            Log.w(RequestManager.TAG, e.getMessage(), e);
        }
        return createGETRequest(pListener, pRestPath, pParams, pClazz, authHeader);
    }

    /**
     * @param pListener
     * @param pRestPath
     * @param pParams
     * @param pClazz
     * @param pAuthToken
     * @return
     */
    private <T> JacksonJsonRequest<T> createGETRequest(final TeldeZoResponseListener pListener,
                                                       final String pRestPath,
                                                       final Map<String, String> pParams,
                                                       final Class<T> pClazz,
                                                       final String pAuthToken) {
        JacksonJsonRequest<T> request = null;
        // No base-address fallback here. pParams is used twice: it is encoded into the query
        // string and also handed to the request as its parameter map. The body is null.
        String url = String.format("%s/%s", TeldeZoApplication.getServerAddress(), pRestPath);
        request = new JacksonJsonRequest<T>(Request.Method.GET,
                appendGetParameters(url, pParams),
                pParams,
                null,
                pListener,
                pClazz);
        addHeaders(request);
        // A null token means neither the session header nor the device headers are set.
        if (pAuthToken != null) {
            addAuthHeader(request, pAuthToken);
        }
        return request;
    }

    /**
     * @param pListener
     * @param pRestPath
     * @param pParams
     * @param pClazz
     * @param pAuthToken
     * @return
     */
    private <T> JacksonJsonRequest<T> createDELETERequest(final TeldeZoResponseListener pListener,
                                                       final String pRestPath,
                                                       final Map<String, String> pParams,
                                                       final Class<T> pClazz,
                                                       final String pAuthToken) {
        JacksonJsonRequest<T> request = null;
        // Same base-address fallback as createPostRequest: an empty server address is replaced by
        // the public or local resource URL, depending on isPublicVersion.
        String baseServer = TeldeZoApplication.getServerAddress();
        if (StringUtils.isEmpty(baseServer)) {
            if (TeldeZoApplication.isPublicVersion)
                baseServer = mApplicationContext.getString(R.string.baseWsURLForInitRequestPublic);
            else
                baseServer = mApplicationContext.getString(R.string.baseWsURLForInitRequestLocal);
        }
        final String url = String.format("%s/%s", baseServer, pRestPath);

        // The query string and parameter map are handled as in the GET builder, and there is no
        // body. The caller receives the request unqueued.
        request = new JacksonJsonRequest<T>(Request.Method.DELETE,
                appendGetParameters(url, pParams),
                pParams,
                null,
                pListener,
                pClazz);
        addHeaders(request);
        if (pAuthToken != null) {
            addAuthHeader(request, pAuthToken);
        }
        return request;
    }

    /**
     * @param pRequestUrl
     * @param pClazz
     * @param pParams
     * @param pListener
     * @return
     */
    private <T> JacksonJsonRequest sendJsonGETRequest(final String pRequestUrl,
                                                      final Class<T> pClazz,
                                                      final Map<String, String> pParams,
                                                      final TeldeZoResponseListener pListener) {
        // Delegates with a null token, so the request carries no auth or device headers.
        return sendJsonGETRequest(pRequestUrl, pClazz, pParams, pListener, null);
    }

    /**
     * @param pRequestUrl
     * @param pClazz
     * @param pParams
     * @param pListener
     * @param pAuthToken
     * @return
     */
    private <T> JacksonJsonRequest sendJsonGETRequest(final String pRequestUrl,
                                                      final Class<T> pClazz,
                                                      final Map<String, String> pParams,
                                                      final TeldeZoResponseListener pListener,
                                                      final String pAuthToken) {
        // Builds the GET request and queues it at once. It is returned so the caller keeps a
        // handle to the request already in flight.
        JacksonJsonRequest request = createGETRequest(pListener, pRequestUrl, pParams, pClazz, pAuthToken);
        sendRequest(request);
        return request;
    }

    /**
     * @param pRequestUrl
     * @param pClazz
     * @param pUrlParamMap
     * @param pBodyParamMap
     * @param pListener
     * @return
     */
    private <T> Request sendPOSTRequest(final String pRequestUrl,
                                        final Class<T> pClazz,
                                        final Map<String, String> pUrlParamMap,
                                        final Map<String, String> pBodyParamMap,
                                        final TeldeZoResponseListener pListener) {
        // Passes a null token, but createPostRequest still calls addAuthHeader, so the device
        // headers are set and only sessiontoken is missing. Registration, password reset and
        // account linking use this path.
        return sendPOSTRequest(pRequestUrl, pClazz, pUrlParamMap, pBodyParamMap, pListener, null);
    }

    /**
     * @param pRequestUrl
     * @param pClazz
     * @param pUrlParamMap
     * @param pBodyParamMap
     * @param pListener
     * @param pAuthToken
     * @return
     */
    private <T> JacksonJsonRequest sendPOSTRequest(final String pRequestUrl,
                                                   final Class<T> pClazz,
                                                   final Map<String, String> pUrlParamMap,
                                                   final Map<String, String> pBodyParamMap,
                                                   final TeldeZoResponseListener pListener,
                                                   final String pAuthToken) {
        // Every form endpoint below goes through here: it builds the request with
        // createPostRequest, queues it with sendRequest and returns the queued request.
        JacksonJsonRequest request = createPostRequest(pListener, pRequestUrl, pUrlParamMap, pBodyParamMap, pClazz, pAuthToken);
        sendRequest(request);
        return request;
    }

    /**
     * @param pRequest
     */
    @SuppressWarnings("rawtypes")
    public <T> void sendRequest(Request pRequest) {
        // DefaultRetryPolicy(30000, 1, 1.0f) allows one retry after the first attempt times out.
        // Volley adds timeout × multiplier on each retry, so the retry waits 30000 + 30000 × 1.0 =
        // 60000 ms. A null request skips the policy.
        if (pRequest != null)
            pRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1.0f));

        try {
            // Failures while queuing, such as a null queue before setApplicationContext, are
            // caught. The caller's listener then hears about them through onErrorHTTP instead of
            // getting an exception.
            getRequestQueue().add(pRequest);
        } catch (Exception ex) {
            Log.d(RequestManager.TAG, ex.getMessage(), ex);
            // Only JacksonJsonRequest exposes a listener. Other Request types and null are just
            // logged.
            if (pRequest instanceof JacksonJsonRequest) {
                if (((JacksonJsonRequest) pRequest).getListener() != null) {
                    ((JacksonJsonRequest) pRequest).getListener()
                            .onErrorHTTP(new VolleyError(ex), (JacksonJsonRequest) pRequest);
                }
            }
        }
    }

    /**
     * Append the get parameters to the URL
     *
     * @param builtUrl
     * @param parameterMap
     * @return
     */
    private String appendGetParameters(String builtUrl, Map<String, String> parameterMap) {
        // An empty base URL, or a null or empty map, returns builtUrl unchanged with no '?' added.
        if (!StringUtils.isEmpty(builtUrl)) {
            if (parameterMap != null && !parameterMap.isEmpty()) {
                StringBuilder sb = new StringBuilder(builtUrl);
                int count = 0;
                sb.append("?");
                for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                    try {
                        // Only values are URL-encoded; keys go in raw, so they must already be
                        // URL-safe. Pairs follow the map's iteration order, which for a HashMap is
                        // unspecified.
                        String key = entry.getKey();
                        String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                        // The count of written pairs, not the loop position, decides whether '&'
                        // is written, so a pair skipped by the catch leaves no stray separator.
                        // Example: {a: "x", b: "y z"} yields ?a=x&b=y+z, in either order.
                        if (count > 0) {
                            sb.append("&");
                        }
                        sb.append(key).append("=").append(value);
                        count++;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                builtUrl = sb.toString();
                Log.d(RequestManager.TAG, "built url: " + builtUrl);
            }
        }

        return builtUrl;
    }

    /**
     * Builds the form-encoded POST body, skipping empty keys and values
     *
     * @param parameterMap
     * @return
     */
    private String appendPostParameters(Map<String, String> parameterMap) {
        // A null or empty map returns an empty string, which gives the request an empty form body.
        String builtUrl = "";
        if (parameterMap != null && !parameterMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                try {
                    String key = entry.getKey();
                    String entryValue = entry.getValue();
                    if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(entryValue)) {
                        String value = URLEncoder.encode(entryValue, "UTF-8");
                        // The separator goes in before a pair, and only once an earlier pair
                        // exists. An encoded non-empty value is never empty, so the check below
                        // never leaves a dangling '&'.
                        if (count > 0) {
                            sb.append("&");
                        }
                        if (!StringUtils.isEmpty(value)) {
                            sb.append(key).append("=").append(value);
                            count++;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            builtUrl = sb.toString();
        }

        return builtUrl;
    }

    /**
     * Adds the authorization header
     *
     * @param pRequest
     * @param token
     */
    public void addAuthHeader(JacksonJsonRequest pRequest, String token) {
        // The session header is set only for a non-null token, so callers can reuse this method
        // for unauthenticated requests.
        if (token != null)
            pRequest.setHeader(AUTHORIZATION_HEADER_NAME, token);
        // These four headers are set on every call and replace earlier values with the same names.
        // The version is the integer from TeldeZoApplication.getVersionNumber, turned into a
        // decimal string.
        pRequest.setHeader(DEVICE_ID_HEADER_NAME, TeldeZoApplication.mDeviceId);
        pRequest.setHeader(DEVICE_LANGUAGE_HEADER_NAME, TeldeZoApplication.mDeviceLanguage);
        pRequest.setHeader(DEVICE_LANGUAGE_HEADER_OS, "Android");
        pRequest.setHeader(DEVICE_LANGUAGE_HEADER_VERSION,Integer.toString(TeldeZoApplication.getVersionNumber(mApplicationContext)));
    }

    /**
     * @param accountType
     * @param socialNetworkId
     * @param pUserEmail
     * @param pUserPassword
     * @param pUserName
     * @param lat
     * @param lng
     * @param birthdate
     * @param gender
     * @param pListener
     */
    public Request postRegisterUser(String accountType, String socialNetworkId, String pUserEmail,
                                String pUserPassword, String pUserName, double lat,
                                double lng, Date birthdate, String gender,
                                TeldeZoResponseListener<MessageWS> pListener) {
        // Unauthenticated registration; the password travels as a form field in the request body,
        // next to profile and location data.
        final Map<String, String> params = new HashMap<>();
        params.put("email", pUserEmail);
        // accountType must not be null. Any value other than the exact string Local sends
        // socialnetworkid; for Local it is omitted.
        if (!accountType.equals("Local"))
            params.put("socialnetworkid", socialNetworkId);
        params.put("password", pUserPassword);
        params.put("latitude", Double.toString(lat));
        params.put("longitude",Double.toString(lng));
        params.put("name",pUserName);
        // Birthdate is formatted by DateHelper.getWSUTCDate into the string form the service
        // receives.
        params.put("birthdate", DateHelper.getWSUTCDate(birthdate));
        params.put("gender",gender);
        params.put("accounttype",accountType);
        params.put("language",TeldeZoApplication.mDeviceLanguage);
        params.put("version", Integer.toString(TeldeZoApplication.getVersionNumber(mApplicationContext)));

        // Uses an empty URL parameter map and the 5-argument sendPOSTRequest, so no session token
        // is sent.
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_register), MessageWS.class, new HashMap<String, String>(), params, pListener);
    }

    /**
     * @param pUserEmail
     * @param pListener
     * @return
     */
    public Request postNewPassword(String pUserEmail,
                               TeldeZoResponseListener<MessageWS> pListener) {
        // Only the email is posted, without a session token.
        final Map<String, String> params = new HashMap<>();
        params.put("email", pUserEmail);
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_password_receive), MessageWS.class, new HashMap<String, String>(), params, pListener);
    }

    public Request linkSocialNetworkAccount(String userEmail,
                                        String userPassword,
                                        String loginType,
                                        String socialNetworkID,
                                        TeldeZoResponseListener<MessageWS> pListener) {
        // Posts local credentials together with the social account type and id, without a session
        // token.
        final Map<String, String> params = new HashMap<>();
        params.put("email", userEmail);
        params.put("password", userPassword);
        params.put("accounttype", loginType);
        params.put("socialnetworkid", socialNetworkID);
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_link_social_account), MessageWS.class, new HashMap<String, String>(), params, pListener);
    }

    /**
     * @param socialMediaID
     * @param lat
     * @param lng
     * @param socialAccountType
     * @param userEmail
     * @param userPassword
     * @param notificationToken
     * @param pListener
     * @return
     */
    public Request postLoginUserLocal(String socialMediaID,
                                  double lat, double lng, int socialAccountType,
                                  String userEmail,
                                  String userPassword,
                                  String notificationToken,
                                  TeldeZoResponseListener<UserAuth> pListener) {

        final Map<String, String> params = new HashMap<>();
        params.put("email", userEmail);

        // A non-empty social id selects a social login: socialnetworkid is sent plus a logintype
        // from socialAccountType. The value 50 gives Facebook, 51 gives GooglePlus, and any other
        // value falls back to Facebook; the password is not sent. Otherwise the login is Local and
        // sends the password.
        if (!StringUtils.isEmpty(socialMediaID)) {
            params.put("socialnetworkid", socialMediaID);
            switch (socialAccountType) {
                case 50:
                    params.put("logintype", "Facebook");
                    break;
                case 51:
                    params.put("logintype", "GooglePlus");
                    break;
                default:
                    params.put("logintype", "Facebook");
                    break;
            }
        } else {
            params.put("password", userPassword);
            params.put("logintype", "Local");
        }
        params.put("latitude", Double.toString(lat));
        params.put("longitude", Double.toString(lng));
        // Device id, OS, language and version travel in the body here, in addition to the headers
        // that addAuthHeader sets.
        params.put("deviceid", TeldeZoApplication.mDeviceId);
        params.put("notificationtoken", notificationToken);
        params.put("os", "Android");
        params.put("language",TeldeZoApplication.mDeviceLanguage);
        params.put("version",Integer.toString(TeldeZoApplication.getVersionNumber(mApplicationContext)));

        // There is no token yet, so this uses the 5-argument overload.
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_login_local), UserAuth.class, new HashMap<String, String>(), params, pListener);
    }

    /**
     * @param authToken
     * @param lat
     * @param lng
     * @param listener
     * @return
     */
    public Request postRestartLoginUserLocal(String authToken,
                                     double lat, double lng,
                                     TeldeZoResponseListener<UserAuth> listener) {

        // Re-login with an existing token: authToken is passed in explicitly rather than read from
        // getSessionToken, and it becomes the sessiontoken header.
        final Map<String, String> params = new HashMap<>();
        params.put("logintype", "Local");
        params.put("deviceid", TeldeZoApplication.mDeviceId);
        params.put("latitude", Double.toString(lat));
        params.put("longitude", Double.toString(lng));
        params.put("os","Android");
        params.put("language", TeldeZoApplication.mDeviceLanguage);

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_login_restart_local), UserAuth.class, new HashMap<String, String>(), params, listener, authToken);
    }

    /**
     * @param newToken
     * @param listener
     * @return
     */
    public Request updateNotificationToken(String newToken, TeldeZoResponseListener<MessageWS> listener) {
        // Sends the new push token together with this device's id and OS, authenticated by the
        // stored session token.
        final Map<String, String> params = new HashMap<>();
        params.put("deviceid", TeldeZoApplication.mDeviceId);
        params.put("os", "Android");
        params.put("notificationtoken", newToken);
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_notificationtoken_update), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param isShowOnMap
     * @param listener
     * @return
     */
    public Request updatePrivacy(int isShowOnMap, TeldeZoResponseListener<MessageWS> listener) {
        final Map<String,String> params = new HashMap<>();
        // isShowOnMap is sent as its decimal string, so 1 becomes "1".
        params.put("showonmaps", Integer.toString(isShowOnMap));

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_settings_update_privacy), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param userid
     * @param idClub
     * @param lat
     * @param lng
     * @param listener
     * @return
     */
    public Request getUserClub(int userid, int idClub, double lat, double lng, TeldeZoResponseListener<User> listener) {
        // Sends the target user, the club, the caller's coordinates and the device language; the
        // response is parsed with the User class.
        final Map<String,String> params = new HashMap<>();
        params.put("iduser",Integer.toString(userid));
        params.put("idclub",Integer.toString(idClub));
        params.put("latitude",Double.toString(lat));
        params.put("longitude",Double.toString(lng));
        params.put("language",TeldeZoApplication.mDeviceLanguage);
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_club_get),User.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param hobbyName
     * @param listener
     * @return
     */
    public Request suggestHobby(int idClub, String hobbyName,TeldeZoResponseListener<MessageWS> listener) {
        // An empty hobbyName is dropped from the body by appendPostParameters, leaving only
        // idclub.
        final Map<String,String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        params.put("hobbyname", hobbyName);
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_hobby_suggest),MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param listener
     * @return
     */
    public Request postUserLogout(TeldeZoResponseListener<MessageWS> listener) {
        // Identifies the device by id and OS in the body, with the stored session token. Stored
        // cookies are not cleared here; removeAllCookies does that separately.
        final Map<String, String> params = new HashMap<>();
        params.put("deviceid", TeldeZoApplication.mDeviceId);
        params.put("os", "Android");

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_logout), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * The new birth date is formatted through DateHelper.getWSUTCDate, as in registration.
     */
    public Request updateProfile(String name, Date birthDate, TeldeZoResponseListener<MessageWS> listener) {
        final Map<String, String> params = new HashMap<>();
        params.put("usernamenew", name);
        params.put("birthdatenew", DateHelper.getWSUTCDate(birthDate));

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_settings_update_profile), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param oldPassword
     * @param newPassword
     * @param newPasswordConfirmation
     * @param listener
     * @return
     */
    public Request updatePasswordInApp(String oldPassword, String newPassword, String newPasswordConfirmation,
                                   TeldeZoResponseListener<MessageWS> listener) {
        // All three password strings are forwarded as given. New and confirmation values are not
        // compared here.
        final Map<String, String> params = new HashMap<>();
        params.put("passwordold", oldPassword);
        params.put("passwordnew", newPassword);
        params.put("passwordnewconfirm", newPasswordConfirmation);

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_settings_update_password), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    public Request updatePhoto(int idClub,
                                int idPhoto,
                                String description,
                                int isMainPhoto,
                                TeldeZoResponseListener<MessageWS> listener) {
        // Updates the metadata of an existing photo. uploadPicture's multipart POST uses the same
        // endpoint path.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        params.put("idphoto", Integer.toString(idPhoto));
        params.put("description", description);
        params.put("ismainphoto", Integer.toString(isMainPhoto));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_photo_update), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    public Request deletePhoto(int idClub,
                               int idPhoto,
                               TeldeZoResponseListener<MessageWS> listener) {
        // Deletion goes out as a form POST, not as an HTTP DELETE.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        params.put("idphoto", Integer.toString(idPhoto));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_photo_delete), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param listener
     * @return
     */
    public Request getCategoryList(int idClub, TeldeZoResponseListener<CategoryList> listener) {
        // Sends the device language so the category list can come back in it.
        final Map<String,String> params = new HashMap<>();
        params.put("language", TeldeZoApplication.mDeviceLanguage);
        params.put("idclub",Integer.toString(idClub));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_category_get), CategoryList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param isForMaps
     * @param orderBy
     * @param idClub
     * @param offset
     * @param listener
     * @return
     */
    public Request getUserList(boolean isForMaps,
                                String orderBy,
                                int idClub,
                                int offset,
                                TeldeZoResponseListener<UserList> listener) {
        // orderby is sent only for list queries; a map query leaves it out. An empty orderBy is
        // dropped by the body builder anyway.
        final Map<String, String> params = new HashMap<>();
        if(!isForMaps)
            params.put("orderby", orderBy);

        params.put("idclub", Integer.toString(idClub));
        // The limit field carries the offset argument, so offset 20 sends limit=20.
        params.put("limit", Integer.toString(offset));

        // ismapquery is 1 for map queries and 0 otherwise.
        if (isForMaps)
            params.put("ismapquery", "1");
        else
            params.put("ismapquery", "0");

        // Coordinates are included only when OneTimeLocationHelper.isValidLatLng accepts the
        // stored values; otherwise the request goes out without a location.
        if (OneTimeLocationHelper.isValidLatLng(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng)) {
            params.put("latitude", Double.toString(TeldeZoApplication.mUserLat));
            params.put("longitude", Double.toString(TeldeZoApplication.mUserLng));
        }

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_club_all), UserList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    public Request getFavourites(TeldeZoResponseListener<UserList> listener) {
        // Uses the same endpoint as getUserList, with idclub fixed at 1, showfavourites=1,
        // ismapquery=0 and no orderby or limit.
        final Map<String, String> params = new HashMap<>();


        params.put("idclub", Integer.toString(1));
        params.put("showfavourites", Integer.toString(1));
        params.put("ismapquery", Integer.toString(0));

        if (OneTimeLocationHelper.isValidLatLng(TeldeZoApplication.mUserLat, TeldeZoApplication.mUserLng)) {
            params.put("latitude", Double.toString(TeldeZoApplication.mUserLat));
            params.put("longitude", Double.toString(TeldeZoApplication.mUserLng));
        }

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_club_all), UserList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param limit
     * @param latestDate
     * @param listener
     * @return
     */
    public Request getMessageListOverview(int idClub, int limit, Date latestDate, TeldeZoResponseListener<MessageList> listener) {
        // fromdate is latestDate passed through DateHelper.getWSUTCDate; idclub and limit go as
        // integer strings.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        params.put("limit", Integer.toString(limit));
        params.put("fromdate", DateHelper.getWSUTCDate(latestDate));

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_message_overview),MessageList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idRequest
     * @param limit
     * @param latestDate
     * @param listener
     * @return
     */
    public Request getMessagesForRequest(int idRequest, int limit, Date latestDate, TeldeZoResponseListener<MessageList> listener) {
        // Same fields as getMessageListOverview, but keyed by idrequest instead of idclub, on the
        // per-request message path.
        final Map<String, String> params = new HashMap<>();
        params.put("idrequest", Integer.toString(idRequest));
        params.put("limit", Integer.toString(limit));
        params.put("fromdate",DateHelper.getWSUTCDate(latestDate));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_message_request),MessageList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     *
     * @param idClub
     * @param isSecondTry
     * @param idRequest
     * @param idDefinedRequest
     * @param sentTime
     * @param message
     * @param requestTitle
     * @param listener
     * @return
     */
    public Request sendNewMessage(int idClub,
                               int isSecondTry,
                               int idRequest,
                               int idDefinedRequest,
                               String sentTime,
                               String message,
                               String requestTitle,
                               TeldeZoResponseListener<MessageWS> listener) {

        // Returns null without sending anything when a guard fails: idRequest, idClub and
        // idDefinedRequest must be positive, message non-empty and sentTime non-null. Example:
        // idClub 0 gives null, and the listener is never called.
        JacksonJsonRequest request = null;
        if (idRequest > 0 &&
                !StringUtils.isEmpty(message) &&
                idClub > 0 &&
                sentTime != null &&
                idRequest > 0 &&
                idDefinedRequest > 0) {
            final Map<String, String> params = new HashMap<>();
            String senderPhotoURL = "";
            String senderPhotoFileType = "";
            // Needs an active user, because the sender name and main photo come from it. With no
            // main photo, both photo fields stay empty and appendPostParameters drops them from
            // the body.
            Photo photo = TeldeZoApplication.getActiveUser().getMainPhoto();
            if (photo != null) {
                senderPhotoURL = photo.getPhotoUrl();
                senderPhotoFileType = photo.getFileType();
            }

            // A missing title becomes empty and is likewise left out of the body.
            if (StringUtils.isEmpty(requestTitle))
                requestTitle = "";

            params.put("idrequest", Integer.toString(idRequest));
            params.put("senderphotourl", senderPhotoURL);
            params.put("senderphotofiletype",senderPhotoFileType);
            params.put("idclub", Integer.toString(idClub));
            params.put("iddefinedrequest", Integer.toString(idDefinedRequest));
            params.put("requesttitle", requestTitle);
            params.put("sendername", TeldeZoApplication.getActiveUser().getName());
            params.put("message",message);
            // sentTime is sent as the caller's string, whereas other methods format a Date through
            // DateHelper.
            params.put("senttime",sentTime);
            params.put("issecondtry",Integer.toString(isSecondTry));

            request = sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_message_create),MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
        }
        return request;
    }

    /**
     * @param idClub
     * @param isSecondTry
     * @param sentTime
     * @param receiverIDs
     * @param messageText
     * @param idDefinedRequest
     * @param requestTitle
     * @param listener
     * @return
     */
    public Request sendNewRequest(int idClub,
                               int isSecondTry,
                               String sentTime,
                               List<Integer> receiverIDs,
                               String messageText,
                               int idDefinedRequest,
                               String requestTitle,
                               TeldeZoResponseListener<MessageWS> listener) {

        // Same rule as sendNewMessage: any failed guard returns null and nothing is queued. Here
        // at least one receiver, a non-empty text, a positive club and defined-request id, and a
        // sentTime are required.
        JacksonJsonRequest request = null;
        if (receiverIDs != null && !receiverIDs.isEmpty() &&
            !StringUtils.isEmpty(messageText) &&
            idClub > 0 &&
            sentTime != null &&
            idDefinedRequest > 0) {
            final Map<String, String> params = new HashMap<>();
            String senderPhotoURL = "";
            String senderPhotoFileType = "";
            // The sender's photo fields come from the active user's main photo. Without one they
            // stay empty and drop out of the body.
            Photo photo = TeldeZoApplication.getActiveUser().getMainPhoto();
            if (photo != null) {
                senderPhotoURL = photo.getPhotoUrl();
                senderPhotoFileType = photo.getFileType();
            }

            if (StringUtils.isEmpty(requestTitle))
                requestTitle =  "";

            params.put("issecondtry",Integer.toString(isSecondTry));
            params.put("senderphotourl", senderPhotoURL);
            params.put("senderphotofiletype",senderPhotoFileType);
            params.put("idclub", Integer.toString(idClub));
            params.put("iddefinedrequest", Integer.toString(idDefinedRequest));
            params.put("requesttitle", requestTitle);
            params.put("sendername", TeldeZoApplication.getActiveUser().getName());
            params.put("message",messageText);
            params.put("senttime",sentTime);
            // Receivers are numbered from 1, so [7, 9] gives numberreceivers=2, receiverkey1=7 and
            // receiverkey2=9.
            if (receiverIDs != null && !receiverIDs.isEmpty()) {
                params.put("numberreceivers", Integer.toString(receiverIDs.size()));
                for (int i = 0; i < receiverIDs.size(); i++) {
                    params.put("receiverkey" + Integer.toString((i + 1)),Integer.toString(receiverIDs.get(i)));
                }
            }


            request = sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_request_create),MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
        }
        return request;
    }

    /**
     * @param idClub
     * @param idReceiver
     * @param idRequest
     * @param listener
     * @return
     */
    public Request checkRequestAvailable(int idClub,
                                    int idReceiver,
                                    int idRequest,
                                    TeldeZoResponseListener<io.teldezo.android.model.ws.results.Request> listener) {
        // idRequest is sent under the field name iddefinedrequest. The response is parsed with the
        // model's Request class, not Volley's.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        params.put("idreceiver", Integer.toString(idReceiver));
        params.put("iddefinedrequest", Integer.toString(idRequest));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_request_available),io.teldezo.android.model.ws.results.Request.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param listener
     * @return
     */
    public Request getFilter(int idClub, TeldeZoResponseListener<Filter> listener) {
        // The filter for the given club comes back parsed with the Filter class, the same type
        // that updateFilterCriteria reads from.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_filter_get), Filter.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param filter
     * @param hobbiesInsert
     * @param hobbiesDelete
     * @param listener
     * @return
     */
    public Request updateFilterCriteria(int idClub,
                                     Filter filter,
                                     List<Hobby> hobbiesInsert,
                                     List<Integer> hobbiesDelete,
                                     TeldeZoResponseListener<MessageWS> listener) {
        // filter must not be null; every flag, range and limit is read from it and sent as an
        // integer string.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        // An empty description is turned into an empty string, which appendPostParameters then
        // leaves out of the body.
        String description = filter.getUserDescription();
        if (StringUtils.isEmpty(description))
            description = "";
        params.put("description", description);
        params.put("genderall", Integer.toString(filter.getGenderAll()));
        params.put("gendermale", Integer.toString(filter.getGenderMale()));
        params.put("genderfemale", Integer.toString(filter.getGenderFemale()));
        params.put("agefrom", Integer.toString(filter.getAgeFrom()));
        params.put("ageto", Integer.toString(filter.getAgeTo()));
        params.put("drinkingall", Integer.toString(filter.getDrinkingAll()));
        params.put("drinkingno", Integer.toString(filter.getDrinkingNo()));
        params.put("drinkingsocially", Integer.toString(filter.getDrinkingSocially()));
        params.put("drinkingoften", Integer.toString(filter.getDrinkingOften()));
        params.put("smokingall", Integer.toString(filter.getSmokingAll()));
        params.put("smokingno", Integer.toString(filter.getSmokingNo()));
        params.put("smokingoccasionally", Integer.toString(filter.getSmokingOccasionally()));
        params.put("smokingoften", Integer.toString(filter.getSmokingOften()));
        params.put("fitnesslevelall", Integer.toString(filter.getFitnessLevelAll()));
        params.put("fitnesslevelexcellent", Integer.toString(filter.getFitnessLevelExcellent()));
        params.put("fitnesslevelgood", Integer.toString(filter.getFitnessLevelGood()));
        params.put("fitnesslevelaverage", Integer.toString(filter.getFitnessLevelAverage()));
        params.put("fitnesslevelfair", Integer.toString(filter.getFitnessLevelFair()));
        params.put("fitnesslevelpoor", Integer.toString(filter.getFitnessLevelPoor()));
        params.put("reasonall", Integer.toString(filter.getReasonAll()));
        params.put("reasonsportpartner", Integer.toString(filter.getReasonSportPartner()));
        params.put("reasonfriend", Integer.toString(filter.getReasonFriend()));
        params.put("reasonrelationship", Integer.toString(filter.getReasonRelationship()));
        params.put("reasonchat",Integer.toString(filter.getReasonChat()));
        params.put("maxrange",Integer.toString(filter.getMaxRange()));
        params.put("photoall",Integer.toString(filter.getPhotoAll()));
        params.put("photoyes",Integer.toString(filter.getPhotoYes()));
        params.put("photono",Integer.toString(filter.getPhotoNo()));
        params.put("allhobbiesselected",Integer.toString(filter.getAllHobbiesSelected()));
        // Deletions are numbered from 1, with their count in numberhobbiesdelete. Nothing is sent
        // for a null or empty list.
        if (hobbiesDelete != null && !hobbiesDelete.isEmpty()) {
            params.put("numberhobbiesdelete", Integer.toString(hobbiesDelete.size()));
            for (int i = 0; i < hobbiesDelete.size(); i++) {
                params.put("hobbydeletekey" + Integer.toString((i + 1)),Integer.toString(hobbiesDelete.get(i)));
            }
        }

        // The insert count is the list size including null entries, but null entries are skipped,
        // so the keys can have gaps: [h1, null, h3] sends numberhobbiesinsert=3 with only
        // hobbyinsertkey1 and hobbyinsertkey3. Each hobby sends its id and a level range, with
        // getHobbyLevel as from and getHobbyLevelTo as to.
        if (hobbiesInsert != null && !hobbiesInsert.isEmpty()) {
            params.put("numberhobbiesinsert", Integer.toString(hobbiesInsert.size()));
            for (int i = 0; i < hobbiesInsert.size(); i++) {
                Hobby hobby = hobbiesInsert.get(i);
                if(hobby != null) {
                    params.put("hobbyinsertkey" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getIdHobby()));
                    params.put("hobbyinsertlevelfrom" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getHobbyLevel()));
                    params.put("hobbyinsertlevelto" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getHobbyLevelTo()));
                }
            }
        }

        // updateFilterHobbies and updateFilterLanguages post to this same filter-update path, each
        // with a different subset of fields.
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_filter_update), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param allHobbies
     * @param idClub
     * @param hobbiesInsert
     * @param hobbiesDelete
     * @param listener
     * @return
     */
    public Request updateFilterHobbies(int allHobbies, int idClub,
                                    List<Hobby> hobbiesInsert,
                                    List<Integer> hobbiesDelete,
                                    TeldeZoResponseListener<MessageWS> listener) {
        // allHobbies accepts only 0 and 1; any other value returns null and sends nothing.
        JacksonJsonRequest request = null;
        if (allHobbies == 0 || allHobbies == 1) {
            final Map<String, String> params = new HashMap<>();
            params.put("idclub", Integer.toString(idClub));
            params.put("allhobbiesselected", Integer.toString(allHobbies));
            // With 1, only idclub and the flag go out, and both lists are ignored. With 0, the
            // delete and insert lists are numbered as in updateFilterCriteria.
            if (allHobbies == 0) {
                if (hobbiesDelete != null && !hobbiesDelete.isEmpty()) {
                    params.put("numberhobbiesdelete", Integer.toString(hobbiesDelete.size()));
                    for (int i = 0; i < hobbiesDelete.size(); i++) {
                        params.put("hobbydeletekey" + Integer.toString((i + 1)), Integer.toString(hobbiesDelete.get(i)));
                    }
                }

                if (hobbiesInsert != null && !hobbiesInsert.isEmpty()) {
                    params.put("numberhobbiesinsert", Integer.toString(hobbiesInsert.size()));
                    for (int i = 0; i < hobbiesInsert.size(); i++) {
                        Hobby hobby = hobbiesInsert.get(i);
                        if(hobby != null) {
                            params.put("hobbyinsertkey" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getIdHobby()));
                            params.put("hobbyinsertlevelfrom" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getHobbyLevel()));
                            params.put("hobbyinsertlevelto" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getHobbyLevelTo()));
                        }
                    }
                }
            }

            request = sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_filter_update), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
        }
        return request;
    }

    /**
     * @param idClub
     * @param languagesInsert
     * @param languagesDelete
     * @param listener
     * @return
     */
    public Request updateFilterLanguages(int idClub,List<Language> languagesInsert,
                               List<Integer> languagesDelete,
                               TeldeZoResponseListener<MessageWS> listener) {
            // Languages are numbered from 1, and each insert carries an id and one level. Null
            // entries are skipped but still counted in numberlanguagesinsert.
            final Map<String, String> params = new HashMap<>();
            params.put("idclub", Integer.toString(idClub));

            if (languagesDelete != null && !languagesDelete.isEmpty()) {
                params.put("numberlanguagesdelete", Integer.toString(languagesDelete.size()));
                for (int i = 0; i < languagesDelete.size(); i++) {
                    params.put("languagedeletekey" + Integer.toString((i + 1)), Integer.toString(languagesDelete.get(i)));
                }
            }

            if (languagesInsert != null && !languagesInsert.isEmpty()) {
                params.put("numberlanguagesinsert", Integer.toString(languagesInsert.size()));
                for (int i = 0; i < languagesInsert.size(); i++) {
                    Language language = languagesInsert.get(i);
                    if(language != null) {
                        params.put("languageinsertkey" + Integer.toString((i + 1)), Integer.toString(languagesInsert.get(i).getIdLanguage()));
                        params.put("languageinsertlevel" + Integer.toString((i + 1)), Integer.toString(languagesInsert.get(i).getLanguageLevel()));
                    }
                }
            }

            // Same filter-update path as the criteria and hobby updates.
            return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_filter_update), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param requestsDelete
     * @param listener
     * @return
     */
    public Request deleteRequests(List<Integer> requestsDelete,
                               TeldeZoResponseListener<MessageWS> listener) {
        // A null or empty list still sends the request, with an empty form body.
        final Map<String, String> params = new HashMap<>();
        if (requestsDelete != null && !requestsDelete.isEmpty()) {
            params.put("numberrequestsdelete", Integer.toString(requestsDelete.size()));
            for (int i = 0; i < requestsDelete.size(); i++) {
                params.put("requestdeletekey" + Integer.toString((i + 1)), Integer.toString(requestsDelete.get(i)));
            }
        }
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_request_delete), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idUser
     * @param isFavourite
     * @param listener
     * @return
     */
    public Request updateFavourite(int idUser,
                                  boolean isFavourite,
                               TeldeZoResponseListener<MessageWS> listener) {
        final Map<String, String> params = new HashMap<>();
        // The boolean is sent as 1 or 0, and the target user goes as favouriteuserid.
        params.put("isfavourite", isFavourite ? "1" : "0");
        params.put("favouriteuserid", Integer.toString(idUser));

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_favourite), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param languagesInsert
     * @param languagesDelete
     * @param listener
     * @return
     */
    public Request postUserLanguages(int idClub, List<Language> languagesInsert,
                               List<Integer> languagesDelete,
                               TeldeZoResponseListener<MessageWS> listener) {
        // Uses the same language numbering as updateFilterLanguages, but posts to the club-user
        // update path instead of the filter path.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));

        if (languagesDelete != null && !languagesDelete.isEmpty()) {
            params.put("numberlanguagesdelete", Integer.toString(languagesDelete.size()));
            for (int i = 0; i < languagesDelete.size(); i++) {
                params.put("languagedeletekey" + Integer.toString((i + 1)), Integer.toString(languagesDelete.get(i)));
            }
        }

        if (languagesInsert != null && !languagesInsert.isEmpty()) {
            params.put("numberlanguagesinsert", Integer.toString(languagesInsert.size()));
            for (int i = 0; i < languagesInsert.size(); i++) {
                Language language = languagesInsert.get(i);
                if(language != null) {
                    params.put("languageinsertkey" + Integer.toString((i + 1)), Integer.toString(languagesInsert.get(i).getIdLanguage()));
                    params.put("languageinsertlevel" + Integer.toString((i + 1)), Integer.toString(languagesInsert.get(i).getLanguageLevel()));
                }
            }
        }

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_club_update),MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param hobbiesInsert
     * @param hobbiesDelete
     * @param listener
     * @return
     */
    public Request postClubUserHobbies(int idClub, List<Hobby> hobbiesInsert,
                                List<Integer> hobbiesDelete,
                                TeldeZoResponseListener<MessageWS> listener) {
        // Each insert carries an id, a level, a frequency and a description, numbered from 1. Null
        // entries are counted but skipped.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));

        if (hobbiesDelete != null && !hobbiesDelete.isEmpty()) {
            params.put("numberhobbiesdelete", Integer.toString(hobbiesDelete.size()));
            for (int i = 0; i < hobbiesDelete.size(); i++) {
                params.put("hobbydeletekey" + Integer.toString((i + 1)), Integer.toString(hobbiesDelete.get(i)));
            }
        }

        if (hobbiesInsert != null && !hobbiesInsert.isEmpty()) {
            params.put("numberhobbiesinsert", Integer.toString(hobbiesInsert.size()));
            for (int i = 0; i < hobbiesInsert.size(); i++) {
                Hobby hobby = hobbiesInsert.get(i);
                if(hobby != null) {
                    params.put("hobbyinsertkey" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getIdHobby()));
                    params.put("hobbyinsertlevel" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getHobbyLevel()));
                    params.put("hobbyinsertfrequency" + Integer.toString((i + 1)), Integer.toString(hobbiesInsert.get(i).getHobbyFrequency()));
                    // A null description is replaced on the caller's own Hobby object. The
                    // resulting empty value is then dropped from the body.
                    if (hobby.getHobbyDescription() == null)
                        hobby.setHobbyDescription("");
                    params.put("hobbyinsertdescription" + Integer.toString((i + 1)), hobbiesInsert.get(i).getHobbyDescription());
                }
            }
        }

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_club_update), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param description
     * @param reason
     * @param fitnessLevel
     * @param drinking
     * @param smoking
     * @param languagesInsert
     * @param languagesDelete
     * @param listener
     * @return
     */
    public Request postUserAboutMeInfo(int idClub,
                                  String description, int reason,
                                  int fitnessLevel, int drinking,
                                  int smoking,
                                  List<Integer> languagesInsert,
                                  List<Integer> languagesDelete,
                                  TeldeZoResponseListener<MessageWS> listener) {
        // descriptionvalue is sent only when it is non-empty. The four profile values go as
        // integer strings.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        if (!StringUtils.isEmpty(description))
            params.put("descriptionvalue", description);

        params.put("smokingvalue", Integer.toString(smoking));
        params.put("fitnesslevelvalue", Integer.toString(fitnessLevel));
        params.put("drinkingvalue", Integer.toString(drinking));
        params.put("reasonvalue", Integer.toString(reason));

        if (languagesDelete != null && !languagesDelete.isEmpty()) {
            params.put("numberlanguagesdelete", Integer.toString(languagesDelete.size()));
            for (int i = 0; i < languagesDelete.size(); i++) {
                params.put("languagedeletekey" + Integer.toString((i + 1)), Integer.toString(languagesDelete.get(i)));
            }
        }

        // languagesInsert holds plain language ids here, so only languageinsertkeyN is sent, with
        // no level field.
        if (languagesInsert != null && !languagesInsert.isEmpty()) {
            params.put("numberlanguagesinsert", Integer.toString(languagesInsert.size()));
            for (int i = 0; i < languagesInsert.size(); i++) {
                params.put("languageinsertkey" + Integer.toString((i + 1)), Integer.toString(languagesInsert.get(i)));
            }
        }

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_club_update), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idUser
     * @param idClub
     * @param listener
     * @return
     */
    public Request getProfileSettings(int idUser,
                                   int idClub,
                                   TeldeZoResponseListener<ProfileSettings> listener) {
        // idClub is sent under the field name idorganization.
        final Map<String, String> params = new HashMap<>();
        params.put("iduser", Integer.toString(idUser));
        params.put("idorganization", Integer.toString(idClub));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_club_profilesettings_get), ProfileSettings.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }


    public Request deleteAccount(TeldeZoResponseListener<MessageWS> listener) {
        final Map<String, String> params = new HashMap<>();
        // Builds a DELETE request with the session token and an empty parameter map, so the URL
        // has no query. The request is returned without being queued, so it only runs once the
        // caller passes it to sendRequest.
        return createDELETERequest(listener, mApplicationContext.getString(R.string.ws_request_user_delete), params, MessageWS.class, TeldeZoApplication.getSessionToken());
    }


    /**
     * @param idClub
     * @param listener
     * @return
     */
    public Request getHobbiesForUser(int idClub,
                                   TeldeZoResponseListener<HobbyList> listener) {
        // The result is parsed with the HobbyList class, as in getHobbiesForCategory.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_hobby_user_get), HobbyList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param feedback
     * @param listener
     * @return
     */
    public Request sendFeedback(String feedback,
                               TeldeZoResponseListener<MessageWS> listener) {
        JacksonJsonRequest request = null;

        // Empty feedback returns null and sends nothing.
        if (!StringUtils.isEmpty(feedback)) {
            final Map<String, String> params = new HashMap<>();
            params.put("feedbacktext", feedback);
            request = sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_settings_feebdack), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
        }

        return request;
    }

    /**
     * @param idClub
     * @param listener
     * @return
     */
    public Request deleteAudioRecord(int idClub,
                                    TeldeZoResponseListener<MessageWS> listener) {
        final Map<String, String> params = new HashMap<>();
        // Only the club id is sent; the session token header goes with it.
        params.put("idclub", Integer.toString(idClub));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_record_delete), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param description
     * @param reason
     * @param blockedUserId
     * @param listener
     * @return
     */
    public Request sendReportBlockUser(String description,
                                   int reason,
                                   int blockedUserId,
                                   TeldeZoResponseListener<MessageWS> listener) {
        // The reason code and blocked user id go as integer strings. An empty description is
        // dropped from the body.
        final Map<String, String> params = new HashMap<>();
        params.put("userreportedreason", Integer.toString(reason));
        params.put("blockeduserid", Integer.toString(blockedUserId));
        params.put("description", description);
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_user_block),MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param listener
     * @return
     */
    public Request getLanguagesForUser(TeldeZoResponseListener<LanguageList> listener) {
        // No fields are sent, so the body is empty and the session token header is the only input.
        final Map<String, String> params = new HashMap<>();
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_language_user_get), LanguageList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param listener
     * @return
     */
    public Request getLanguagesAll(TeldeZoResponseListener<LanguageList> listener) {
        // Also sends an empty body with the session token, on the all-languages path.
        final Map<String, String> params = new HashMap<>();
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_language_all), LanguageList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param idCategory
     * @param listener
     * @return
     */
    public Request getHobbiesForCategory(int idClub, int idCategory, TeldeZoResponseListener<HobbyList> listener) {
        // Both ids are sent as integer strings, and the result is parsed with the HobbyList class.
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        params.put("idcategory", Integer.toString(idCategory));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_hobby_category_get), HobbyList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param latitude
     * @param longitude
     * @param altitude
     * @param isOwnLocation
     * @param listener
     * @return
     */
    public Request postUserGeoLocation(double latitude,
                                    double longitude,
                                    double altitude,
                                    int isOwnLocation,
                                    TeldeZoResponseListener<MessageWS> listener) {
        // Altitude is sent alongside latitude and longitude; ownlocation is the caller's flag as
        // an integer.
        final Map<String, String> params = new HashMap<>();
        params.put("ownlocation", Integer.toString(isOwnLocation));
        params.put("latitude", Double.toString(latitude));
        params.put("longitude", Double.toString(longitude));
        params.put("altitude", Double.toString(altitude));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_location_update),MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idorganization
     * @param listener
     * @return
     */
    public Request postGetDefinedRequests(int idorganization, TeldeZoResponseListener<DefinedRequestList> listener) {
        final Map<String, String> params = new HashMap<>();
        // The organization id is the only field; the result is parsed with the DefinedRequestList
        // class.
        params.put("idorganization",Integer.toString(idorganization));

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_request_definedrequest_get),DefinedRequestList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param isIncoming
     * @param idUser
     * @param idClub
     * @param latitude
     * @param longitude
     * @param listener
     * @return
     */
    public Request postViewRequests(boolean isIncoming,
                                 int idUser,
                                 int idClub,
                                 double latitude,
                                 double longitude,
                                 TeldeZoResponseListener<RequestList> listener) {
        final Map<String, String> params = new HashMap<>();
        params.put("iduser", Integer.toString(idUser));
        params.put("latitude", Double.toString(latitude));
        params.put("longitude", Double.toString(longitude));

        // isIncoming chooses the incoming or outgoing path; both get the same body.
        String requestPath = mApplicationContext.getString(R.string.ws_request_request_viewincoming);
        if(!isIncoming)
            requestPath = mApplicationContext.getString(R.string.ws_request_request_viewoutgoing);

        return sendPOSTRequest(requestPath, RequestList.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param senderUserId
     * @param receiverUserId
     * @param message
     * @param sendTime
     * @param isBroadcast
     * @param listener
     * @return
     */
    public Request postSendRequest(int senderUserId,
                                int receiverUserId,
                                String message,
                                Date sendTime,
                                boolean isBroadcast,
                                TeldeZoResponseListener<MessageWS> listener) {
        final Map<String, String> params = new HashMap<>();
        params.put("idsenderuser", Integer.toString(senderUserId));
        params.put("idreceiveruser", Integer.toString(receiverUserId));
        params.put("message", message);
        // sendTime is formatted through DateHelper.getWSUTCDate, and isBroadcast is sent as 1 or
        // 0.
        params.put("senttime", DateHelper.getWSUTCDate(sendTime));
        params.put("isbroadcast", isBroadcast ? "1" : "0");

        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_request_send), MessageWS.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param idRequest
     * @param listener
     * @return
     */
    public Request updateRequestRead(int idClub,
                                   int idRequest,
                                   TeldeZoResponseListener<Status> listener) {
        final Map<String, String> params = new HashMap<>();
        // The response is parsed with the Status class rather than MessageWS.
        params.put("idrequest", Integer.toString(idRequest));
        params.put("idclub", Integer.toString(idClub));
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_request_read_update), Status.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param idClub
     * @param listener
     * @return
     */
    public Request getStatusRequest(int idClub,
                                 TeldeZoResponseListener<Status> listener) {
        final Map<String, String> params = new HashMap<>();
        params.put("idclub", Integer.toString(idClub));
        // Sends only the club id with the session token; the result is parsed with the Status
        // class.
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_status_app), Status.class, new HashMap<String, String>(), params, listener, TeldeZoApplication.getSessionToken());
    }

    /**
     * @param listener
     * @return
     */
    public Request getServerStatus(TeldeZoResponseListener<Status> listener) {
        final Map<String, String> params = new HashMap<>();
        // Sent without a session token, but addAuthHeader still sets the device headers. If no
        // server address is set yet, createPostRequest's base-address fallback applies.
        return sendPOSTRequest(mApplicationContext.getString(R.string.ws_request_status_server), Status.class, new HashMap<String, String>(), params, listener, null);
    }

    /**
     * Fetches a URL directly over HttpURLConnection, outside the Volley queue, with a 15 s connect
     * timeout, a 10 s read timeout and the session token header. It blocks, so on Android it has
     * to run off the main thread.
     */
    public InputStream getInputStreamProfilePhoto(String profilePhoto) {
        InputStream is = null;
        try {
            URL myURL = new URL(profilePhoto);
            HttpURLConnection myURLConnection = (HttpURLConnection) myURL.openConnection();
            myURLConnection.setReadTimeout(10000);
            myURLConnection.setConnectTimeout(15000);
            myURLConnection.setRequestMethod("GET");
            myURLConnection.setRequestProperty("Content-Type","application/json");
            myURLConnection.setRequestProperty("Content-Language","en-US");
            myURLConnection.setDoInput(true);
            myURLConnection.setRequestProperty(AUTHORIZATION_HEADER_NAME,TeldeZoApplication.getSessionToken());
            myURLConnection.connect();
            // Only HTTP 200 returns the body stream, which the caller then owns and must close.
            // Other codes disconnect and return null, and any exception above also ends in null.
            if (myURLConnection.getResponseCode() == 200) {
                is = myURLConnection.getInputStream();
            } else {
                myURLConnection.disconnect();
            }

        } catch (Exception ex) {
        }
        return is;
    }

    /**
     * Unlike appendGetParameters, this encodes keys as well as values. It calls toString on both,
     * so a null key or value throws. Example: ("a b", "c&d") gives a+b=c%26d.
     */
    private String getQuery(List<AbstractMap.SimpleEntry> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (AbstractMap.SimpleEntry pair : params) {
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getKey().toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Uploads a file as one multipart/form-data part named profilephoto, sending description,
     * idclub and ismainphoto as HTTP headers rather than form parts. It blocks, throws on any I/O
     * error or non-200 status, and returns the response body as a string.
     */
    public String uploadPicture( File uploadFile, String description, int isMainPhoto, int idClub ) throws Exception {
        String targetURL = TeldeZoApplication.getServerAddress() + "/" +mApplicationContext.getString(R.string.ws_request_photo_update);
        String BOUNDRY = "==================================";
        HttpURLConnection conn = null;
        try {
            // The content type is guessed from the file name's extension through URLConnection.
            String cont = URLConnection.guessContentTypeFromName(uploadFile.getName());
            String contentDisposition = "Content-Disposition: form-data; name=\"profilephoto\"; filename=\"" + uploadFile.getName() + "\"";
            String contentType = "Content-Type: " + cont;
            StringBuffer requestBody = new StringBuffer();
            requestBody.append("--");
            requestBody.append(BOUNDRY);
            // Each part header line ends with a bare newline, and an empty line separates the
            // headers from the file data.
            requestBody.append('\n');
            requestBody.append(contentDisposition);
            requestBody.append('\n');
            requestBody.append(contentType);
            requestBody.append('\n');
            requestBody.append('\n');
            // Decoding as ISO-8859-1 maps each byte to the char of the same value, 0–255.
            // DataOutputStream.writeBytes later writes the low byte of each char, so the file's
            // bytes reach the wire unchanged. Another charset here would alter binary data.
            requestBody.append(new String(getBytesFromFile(uploadFile), "ISO-8859-1"));
            // The closing delimiter is two dashes, the boundary, then two more dashes.
            requestBody.append("--");
            requestBody.append(BOUNDRY);
            requestBody.append("--");
            URL url = new URL(targetURL);
            conn = (HttpURLConnection) url.openConnection();
            // Uses the same session header name as addAuthHeader. The default CookieManager
            // installed by setApplicationContext also applies to this connection.
            conn.setRequestProperty(AUTHORIZATION_HEADER_NAME, TeldeZoApplication.getSessionToken());
            conn.setRequestProperty("description",description);
            conn.setRequestProperty("idclub",Integer.toString(idClub));
            conn.setRequestProperty("ismainphoto",Integer.toString(isMainPhoto));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST"); // Don't use a get method here.
            // The boundary in this header must match the one written around the part above, or the
            // server cannot split the body.
            conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDRY);
            DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());
            dataOS.writeBytes(requestBody.toString());
            dataOS.flush();
            dataOS.close();
            // getResponseCode sends the request and waits for the status. Anything but 200 becomes
            // an Exception naming the code and URL, and the finally block still disconnects.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                throw new Exception(String.format("Received the response code %d from the URL %s", responseCode, url));
            }

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int bytesRead = 0;
            // Reads the whole response in 1 KiB chunks until read returns -1.
            while ((bytesRead = is.read(bytes)) != -1) {
                baos.write(bytes, 0, bytesRead);
            }
            byte[] bytesReceived = baos.toByteArray();
            baos.close();
            is.close();
            // Decoded with the platform's default charset.
            String response = new String(bytesReceived);
            return response;
        }
        finally {
            // Disconnects on success and on every thrown exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the whole file into an array sized from file.length(), in chunks of at most 512 × 1024
     * = 524288 bytes. Example: a 1,200,000-byte file needs at least three reads, of 524288, 524288
     * and 151424 bytes.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
        // Get the size of the file
        long length = file.length();
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // The loop stops once the array is full, or when read returns -1 at the end of the file.
        while (offset < bytes.length && (numRead=is.read(bytes, offset, Math.min(bytes.length - offset, 512 * 1024))) >= 0) {
            offset += numRead;
        }
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reading fewer bytes than file.length() reported, for example when the file shrinks
            // while it is read, ends in an IOException.
            throw new IOException("Could not completely read file " + file.getName());
        }
        // Close the input stream and return bytes
        return bytes;
        } finally {
            // The stream is closed on normal return and on any exception.
            is.close();
        }
    }
}
