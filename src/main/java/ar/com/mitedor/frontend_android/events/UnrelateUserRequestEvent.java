/*
 * Event that carries one User reference; it stores and returns it with no other side effects.
 */
package ar.com.mitedor.frontend_android.events;

import ar.com.mitedor.frontend_android.entities.User;

public class UnrelateUserRequestEvent {
    private User user;

    public UnrelateUserRequestEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
