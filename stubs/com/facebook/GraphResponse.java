/*
 * Stand-in for the Facebook SDK's GraphResponse, a sign-in service that cannot be had here.
 */
package com.facebook;

public class GraphResponse {

    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    /**
     * @return null when the request succeeded
     */
    public FacebookException getError() {
        return error;
    }
}
