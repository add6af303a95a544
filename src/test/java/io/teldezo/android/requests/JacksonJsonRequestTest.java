/*
 * Tests how JacksonJsonRequest routes a login reply to a listener by the reply's "status" field.
 * route parses a body as a network response and delivers the parsed result. It returns which of
 * the three handlers was reached.
 */
package io.teldezo.android.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import io.teldezo.android.AppHost;
import io.teldezo.android.model.ws.results.MessageWS;
import io.teldezo.android.model.ws.results.UserAuth;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JacksonJsonRequestTest {

    /** The handler a reply reaches, for a login reply (UserAuth, a MessageWS) carrying the given body. */
    private static String route(String body) {
        // Each handler appends its own word, so the returned text names the handler that was
        // reached.
        final StringBuilder reached = new StringBuilder();
        TeldeZoResponseListener<Object> listener = new TeldeZoResponseListener<Object>() {
            @Override
            public void onResponseHTTP(JacksonJsonRequest request, Object response) {
                reached.append("response");
            }

            @Override
            public void onErrorFunctional(JacksonJsonRequest request, MessageWS msg) {
                reached.append("functional ").append(msg.getStatus());
            }

            @Override
            public void onAuthenticationError(JacksonJsonRequest request, MessageWS msg) {
                reached.append("authentication");
            }
        };
        // A POST to a login URL with no body, parsing into UserAuth, which is a MessageWS.
        JacksonJsonRequest<UserAuth> request = new JacksonJsonRequest<>(Request.Method.POST, "http://localhost/user/login/local",
                null, "", listener, UserAuth.class);
        Response<UserAuth> parsed = request.parseNetworkResponse(new NetworkResponse(body.getBytes()));
        // Delivering the parsed result is the step that picks the handler.
        request.deliverResponse(parsed.result);
        return reached.toString();
    }

    @Test
    public void statusRoutesTheReply() throws Exception {
        new AppHost();
        // Status 200 and a missing status both reach the normal response handler. 801 reaches the
        // authentication handler. 810 and 811 reach the functional handler with their status.
        assertEquals("response", route("{\"status\":200,\"msg\":\"OK\",\"SessionToken\":\"t\"}"));
        assertEquals("response", route("{\"SessionToken\":\"t\"}"));
        assertEquals("authentication", route("{\"status\":801,\"msg\":\"Your session has ended.\"}"));
        assertEquals("functional 810", route("{\"status\":810,\"msg\":\"No account\"}"));
        assertEquals("functional 811", route("{\"status\":811,\"msg\":\"Link it\"}"));
    }
}
