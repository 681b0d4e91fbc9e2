package ar.com.mitedor.frontend_android.activities;

import ar.com.mitedor.frontend_android.entities.User;

/**
 * Receives the user picked in the drawer's user list.
 */
public interface UserListCallback {
    void onUserSelected(User user);
}
