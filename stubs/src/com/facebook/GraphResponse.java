// Stand-in for the Facebook SDK class of this name, written for this app with only the members the
// app calls.
package com.facebook;

public final class GraphResponse {
    private final GraphRequest request;

    GraphResponse(GraphRequest request) {
        this.request = request;
    }

    public GraphRequest getRequest() {
        return request;
    }
}
