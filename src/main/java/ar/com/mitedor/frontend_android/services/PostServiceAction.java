/*
 * Hook that ServiceCallback runs after it has handled a response's header code.
 */
package ar.com.mitedor.frontend_android.services;

import org.json.JSONObject;

public interface PostServiceAction {
    void onPost(JSONObject response);
}
