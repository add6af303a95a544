package io.teldezo.android.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import io.teldezo.android.helpers.ParserJacksonHelper;
import io.teldezo.android.model.ws.results.MessageWS;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Volley request that parses the response body into mClass and routes the result to the listener,
 * sorting MessageWS results by their status.
 */
public class JacksonJsonRequest<T> extends Request<T> {

    private static final String TAG = JacksonJsonRequest.class.getSimpleName();

    /**
     * The maximum of retries
     */
    protected static final int MAX_RETRIES = 0;

    /**
     * The timeout of reponding in ms
     */
    protected static final int RESPONSE_TIMEOUT = 60000;

    protected Map<String, String> mHeaders = new HashMap<>();
    protected String mBodyContentType = "application/x-www-form-urlencoded; charset=UTF-8";
    protected String mRequestBody;
    protected TeldeZoResponseListener mListener;
    protected final Class<T> mClass;
    protected Map<String, String> mParams;



    /** Constructor with the MingleResponseListener as parameter
     *
     */
    public JacksonJsonRequest(int method, String url, Map<String, String> params, String requestBody
            , TeldeZoResponseListener listener, Class<T> claz) {
        // The error listener passed to Volley is null, so errors reach the listener only through
        // the overridden deliverError.
        super(method, url, null);
        this.mListener = listener;
        this.mRequestBody = requestBody;
        this.mClass = claz;
        this.mParams = params;


        // One attempt with a 60 s timeout. MAX_RETRIES 0 means no retry, so the backoff multiplier
        // of 1 has no effect.
        setRetryPolicy(new DefaultRetryPolicy(RESPONSE_TIMEOUT, MAX_RETRIES, 1));

    }

    /** Constructor with the MingleResponseListener as parameter and the objectMapper to Json transformation
     *
     */
    public JacksonJsonRequest(int method, String url, Map<String, String> params, String requestBody
            , TeldeZoResponseListener listener, Class<T> claz, ObjectMapper objectMapper) {
        this(method, url, params, requestBody, listener, claz);
        this.mParams = params;
    }


    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected void deliverResponse(T response) {
        if(response instanceof MessageWS) {
            MessageWS messageWS = (MessageWS) response;
            // Both 200 and 0 count as success. 801 goes to the authentication handler and any
            // other status to the functional-error handler.
            if(messageWS.getStatus() == 200 || messageWS.getStatus() == 0) {
                this.mListener.onResponseHTTP(this, messageWS);
            }
            else {
                // 801: the session is no longer valid
                if(messageWS.getStatus() == 801) {
                    this.mListener.onAuthenticationError(this, messageWS);
                }
                else {
                    this.mListener.onErrorFunctional(this, messageWS);
                }
            }
        }
        else {
            // Results that are not MessageWS are delivered as they are, with no status check.
            this.mListener.onResponseHTTP(this, response);
        }
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        return mParams;
    }



    @Override
    public void deliverError(VolleyError error) {
        this.mListener.onErrorHTTP(error, this);
    }



    @Override
    public byte[] getBody() throws AuthFailureError {
        // Without mRequestBody the form params are encoded as the body. Otherwise the bytes use the
        // platform default charset, not the UTF-8 named in the default content type.
        if (mRequestBody == null) {
            return super.getBody();
        }
        return mRequestBody.getBytes();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    /**
     * Set the the header parameters
     * @param key The key of header parameter
     * @param value The value of header parameter
     */
    public void setHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public String getBodyContentType() {
        return mBodyContentType;
    }


    /**
     * To set a the body content type
     *
     * @param bodyContentType
     */
    public void setBodyContentType(String bodyContentType) {
        this.mBodyContentType = bodyContentType;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Decoded with the platform default charset.
        String jsonString = new String(response.data);

        Response<T> volleyResponse;

        try {
            T result = ParserJacksonHelper.parse(mClass, jsonString);
            volleyResponse = Response.success(result, getCacheEntry());
        } catch (Exception e) {
            VolleyLog.d("IOException mapping the json string %s", jsonString);
            // Any exception, not only IOException, is logged and turned into a ParseError, which
            // reaches deliverError.
            volleyResponse = Response.error(new ParseError(e));
        }
        return volleyResponse;
    }

    public TeldeZoResponseListener getListener() {
        return mListener;
    }


}
