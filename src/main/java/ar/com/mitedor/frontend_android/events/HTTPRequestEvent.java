/*
 * Wraps a Volley JsonObjectRequest so it can be posted as an event; the request is stored and
 * returned unchanged.
 */
package ar.com.mitedor.frontend_android.events;

import com.android.volley.toolbox.JsonObjectRequest;

public class HTTPRequestEvent {
    private JsonObjectRequest request;

    public HTTPRequestEvent(JsonObjectRequest request) {
        this.request = request;
    }

    public JsonObjectRequest getRequest() {
        return request;
    }
}
