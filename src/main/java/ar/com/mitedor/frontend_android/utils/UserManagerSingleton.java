/*
 * Keeps the session's users in memory: the active user, the related users, and the selected user.
 * It mirrors the login response into the "UserData" SharedPreferences. init must run before
 * getInstance, which otherwise returns null. Logging in, restoring a saved session and adding a
 * related user all go through register and updateUserData. That path stores the whole response as
 * JSON under LOGIN_DATA and rebuilds the in-memory list; commitSaved also stores the token, role,
 * SAP id and logged-in flag. Every write uses apply, so the data is saved to disk in the
 * background after the call returns.
 */
package ar.com.mitedor.frontend_android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.events.UnverifiedProfileEvent;
import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginResponseDto;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerSingleton {
    public static final String TOKEN = "token";
    public static final String ROLE = "role";
    private static final String IS_LOGGEDIN = "isLoggedIn";
    private static final String RESPONSE_USER = "user";
    private static final String RESPONSE_RELATED_USERS = "relatedUsers";
    private static final String LOGIN_DATA = "loginData";
    /**
     * Stays null until init assigns it.
     */
    static UserManagerSingleton instance;
    private SharedPreferences mSharedPreferences;
    private Context mContext;
    private User activeUser;
    private ArrayList<User> relatedUsers;
    private User selectedUser;
    /**
     * These two counters live only in memory and are not written to preferences.
     */
    private int prescriptionsCount;
    private int otherStudiesCount;
    private Boolean appOnFocus;

    private UserManagerSingleton(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new instance and drops any users held in memory. Values already stored in
     * preferences are kept.
     */
    public static void init(Context context) {
        instance = new UserManagerSingleton(context);
        instance.relatedUsers = new ArrayList<>();
        instance.mSharedPreferences = instance.mContext.getSharedPreferences("UserData", Context.MODE_PRIVATE);

    }

    public static synchronized UserManagerSingleton getInstance() {
        return instance;
    }

    public void login(LoginResponseDto loginResponseDto, Boolean commitSaved) {
        register(loginResponseDto, commitSaved);
    }

    /**
     * Rebuilds the session from the response JSON that updateUserData saved. A saved response must
     * exist, because Gson gives null for the empty default. commitSaved is false because the token
     * and flags were stored on the first login.
     */
    public void registerSavedUser() {
        Log.i("Runtime", "A session is already opened. Registering saved user");
        String data = mSharedPreferences.getString(LOGIN_DATA, "");
        LoginResponseDto loginResponseDto = new Gson().fromJson(data, LoginResponseDto.class);

        register(loginResponseDto, false);

    }

    /**
     * updateUserData must run first because it sets activeUser, which selectedUser is then reset
     * to.
     */
    public void register(LoginResponseDto loginResponseDto, Boolean commitSaved) {
        updateUserData(loginResponseDto);
        selectedUser = activeUser;
        if (selectedUser.getVerifyProfile()) {
            // The event is posted sticky, so subscribers that register later still receive it.
            EventBus.getDefault().postSticky(new UnverifiedProfileEvent()); //Notify to another class
        }

        if (commitSaved) {
            setToken(loginResponseDto.getToken());
            setRole(loginResponseDto.getRole());
            setSapID(selectedUser.getSapId());
            setLoggedIn(true);
        }

    }

    /**
     * Removes each stored key with its own edit and resets the logged-in flag, then clears the
     * active user and the related list in memory.
     */
    public void logout() {
        mSharedPreferences.edit().remove(User.SAP_ID).apply();
        mSharedPreferences.edit().remove(TOKEN).apply();
        mSharedPreferences.edit().remove(ROLE).apply();
        mSharedPreferences.edit().remove(RESPONSE_USER).apply();
        mSharedPreferences.edit().remove(RESPONSE_RELATED_USERS).apply();
        setLoggedIn(false);
        this.activeUser = null;
        this.relatedUsers.clear();

    }

    /**
     * Appends the user's JSON to the related-users array of the stored response, then logs in
     * again without committing. That rewrites LOGIN_DATA, rebuilds the related list, and resets
     * the selection to the active user. If the JSON cannot be parsed, the error is printed and
     * nothing changes.
     */
    public void addRelatedUser(User user) {

        try {
            JSONObject savedData = new JSONObject(mSharedPreferences.getString(LOGIN_DATA, ""));
            JSONArray relatedUser = savedData.getJSONArray(RESPONSE_RELATED_USERS);
            relatedUser.put(User.jsonFromUser(user));

            LoginResponseDto loginResponseDto = new Gson().fromJson(savedData.toString(), LoginResponseDto.class);
            login(loginResponseDto, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public User getActiveUser() {
        return activeUser;
    }

    /**
     * Builds a new list with the active user first and then the related users. One active user and
     * two related users give a list of size 3.
     */
    public ArrayList<User> getUsers() {
        ArrayList<User> userResults = new ArrayList<>();
        userResults.add(activeUser);
        userResults.addAll(relatedUsers);
        return userResults;
    }

    /**
     * Clears and refills the existing list, so the field keeps the same list object.
     */
    private void setRelatedUsers(ArrayList<User> list) {
        relatedUsers.clear();
        relatedUsers.addAll(list);
        mSharedPreferences.edit().putString("relatedUsers", list.toString()).apply();
    }

    /**
     * Checks the active user first and then the related users in order, and returns null when no
     * SAP id matches. activeUser must be set.
     */
    public User getUser(String dni) {
        if (activeUser.getSapId().equals(dni)) {
            return activeUser;
        }

        for (int i = 0; i < relatedUsers.size(); i++) {
            if (relatedUsers.get(i).getSapId().equals(dni)) {
                return relatedUsers.get(i);
            }
        }

        return null;
    }


    public void setSelectedUser(User user) {
        this.selectedUser = user;
    }

    /**
     * Falls back to the active user when nothing has been selected.
     */
    public User getSelectedUser() {
        return selectedUser != null ? selectedUser : getActiveUser();
    }


    /**
     * Sets the verified flag on the saved main user, both inside LOGIN_DATA and under the separate
     * "user" key. The in-memory change goes to the currently selected user.
     */
    public void setUserVerified(Boolean verify) {
        try {
            JSONObject savedData = new JSONObject(mSharedPreferences.getString(LOGIN_DATA, ""));
            JSONObject user = getSavedUser();
            user.put(User.SAP_VERIFIED, verify);
            savedData.put(RESPONSE_USER, user);
            mSharedPreferences.edit().putString(LOGIN_DATA, savedData.toString()).apply();
            mSharedPreferences.edit().putString(RESPONSE_USER, user.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        instance.selectedUser.setVerifyProfile(verify);
    }


    /**
     * Returns null if the stored JSON cannot be parsed or has no user object.
     */
    private JSONObject getSavedUser() {
        try {
            JSONObject savedData = new JSONObject(mSharedPreferences.getString(LOGIN_DATA, ""));
            return savedData.getJSONObject(RESPONSE_USER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private JSONArray getSavedRelatedUsers() {
        try {
            JSONObject savedData = new JSONObject(mSharedPreferences.getString(LOGIN_DATA, ""));
            return savedData.getJSONArray(RESPONSE_RELATED_USERS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isLoggedIn() {
        return mSharedPreferences.getBoolean(IS_LOGGEDIN, false);
    }

    /**
     * Returns "-1" when no token has been stored.
     */
    public String getToken() {
        return mSharedPreferences.getString(TOKEN, "-1");
    }

    /**
     * Each setter writes a single key and returns this, so the calls can be chained.
     */
    public UserManagerSingleton setRole(String role) {
        mSharedPreferences.edit().putString(ROLE, role).apply();
        return this;
    }

    public UserManagerSingleton setToken(String token) {
        mSharedPreferences.edit().putString(TOKEN, token).apply();
        return this;
    }

    public UserManagerSingleton setSapID(String dni) {
        mSharedPreferences.edit().putString(User.SAP_ID, dni).apply();
        return this;
    }

    public UserManagerSingleton setLoggedIn(boolean loggedIn) {
        mSharedPreferences.edit().putBoolean(IS_LOGGEDIN, loggedIn).apply();
        return this;
    }

    public int getPrescriptionsCount() {
        return prescriptionsCount;
    }

    public void setPrescriptionsCount(int prescriptionsCount) {
        this.prescriptionsCount = prescriptionsCount;
    }

    public int getOtherStudiesCount() {
        return otherStudiesCount;
    }

    public void setOtherStudiesCount(int otherStudiesCount) {
        this.otherStudiesCount = otherStudiesCount;
    }

    private void updateUserData(LoginResponseDto userResult) {
        // The chained assignment points both the selected user and the active user at the user in
        // the response.
        selectedUser = activeUser = userResult.getUser();
        Gson gson = new Gson();
        //Save user data
        mSharedPreferences.edit().putString(LOGIN_DATA, gson.toJson(userResult)).apply();

        // Runs after LOGIN_DATA is saved, so the in-memory related list matches the stored
        // response.
        setRelatedUsers(userResult.getRelatedUsers());
        Logger.logInfo("User registered, " + activeUser.getFullName());
    }


}
