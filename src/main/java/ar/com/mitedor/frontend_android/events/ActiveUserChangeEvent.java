/*
 * Event announcing a new active user. Its constructor logs the user's full name and stores the
 * user as selected in UserManagerSingleton, so constructing it alone switches the selection.
 */
package ar.com.mitedor.frontend_android.events;

import android.util.Log;

import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

public class ActiveUserChangeEvent {
    private User user;

    public ActiveUserChangeEvent(User user) {
        this.user = user;
        Log.i("Runtime", "Changing active user: " + user.getFullName());
        UserManagerSingleton.getInstance().setSelectedUser(user);
    }

    public User getUser() {
        return user;
    }
}
