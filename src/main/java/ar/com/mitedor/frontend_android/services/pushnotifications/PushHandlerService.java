/*
 * Turns the data payload of a push notification into navigation. handleNotification reads the type
 * and may switch the selected user by sapId. It then either fetches a notification's detail from
 * the server or passes an order or query id on directly. handleAction finally picks how
 * MainMenuActivity receives the result, and every screen change goes through mContext, the context
 * held by the singleton.
 */
package ar.com.mitedor.frontend_android.services.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.activities.main.Loader;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.entities.Notification;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.service.NotificationService;
import ar.com.mitedor.frontend_android.utils.Logger;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase maneja las notificaciones push y abre la pantalla que corresponde a cada tipo.
 * Es un singleton que guarda el context con el que se creo.
 */
public class PushHandlerService {

    private static PushHandlerService instance;
    private Context mContext;

    /**
     * Creates the instance lazily and stores the context only then, so a later call with another
     * context still returns the instance bound to the first one.
     */
    public static PushHandlerService getInstance(Context context) {
        if (instance == null) {
            instance = new PushHandlerService();
            instance.mContext = context;
        }
        return instance;
    }

    private PushHandlerService() {

    }

    /**
     * The context parameter serves only the Retrofit client and the error toast. A missing type,
     * sapId or id throws JSONException, which is printed and ends handling with no screen opened.
     * Example: {type: PROFILE_ACCEPTED, sapId: S1, id: 42} selects the user for S1 and fetches
     * notification 42.
     */
    public void handleNotification(Context context, JSONObject data, Boolean wasOpen) {
        try {
            String type = data.getString("type");
            Logger.logInfo("Received notification with type: " + type);
            UserManagerSingleton.getInstance().registerSavedUser();
            // Only non-admin types read sapId, so an admin message needs no sapId and keeps the
            // current selected user.
            if (!type.equals("MENSAJE_ADMIN")) {
                changeUserIfExistSapId(data.getString("sapId"));
            }

            switch (type) {
                case "MENSAJE_ADMIN":
                    getNotification(data.getInt("id"), context);
                    break;
                case "PROFILE_ACCEPTED":
                    getNotification(data.getInt("id"), context);
                    break;
                case "PROFILE_REJECTED":
                    getNotification(data.getInt("id"), context);
                    break;
                case "CERCANIA_ENTREGA":
                    getOrder(data.getInt("id"));
                    break;
                case "DISTRIB_ENTREGA":
                    getOrder(data.getInt("id"));
                    break;
                case "CONSULTA_ASIGNADA":
                    getQuery(data.getInt("id"));
                    break;
                case "RTA_CONSULTA_ADMIN":
                    getQuery(data.getInt("id"));
                    break;
                // An unknown type opens the main menu with no extras as a new cleared task,
                // bypassing handleAction.
                default:
                    openMainActivity();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void changeUserIfExistSapId(String sapId) {
        User user = UserManagerSingleton.getInstance().getUser(sapId);
        UserManagerSingleton.getInstance().setSelectedUser(user);
    }

    /**
     * Trae el detalle de la notificacion desde el servidor
     */

    private void getNotification(int id, Context context) {
        // The token client puts the selected user's sapId in its headers, so the user switch above
        // must come first.
        NotificationService service = RetrofitClient.getRetrofitInstance(context).buildService(NotificationService.class);
        new MitedorRequestObject<Notification>(service.getNotificationDetails(id)) {
            @Override
            protected void onSuccess(Notification body) {
                // The fetched notification goes on as Gson JSON with id 0, so no id extra is
                // added.
                handleAction(new Gson().toJson(body), "notification", 0);
            }

            @Override
            protected void onError(String error) {
                // On a failed request or header code 1, the message is only toasted and no screen
                // opens.
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private void getOrder(int id) {
        handleAction(null, "order", id);
    }

    private void getQuery(int id) {
        handleAction(null, "query", id);
    }

    /**
     * Any context that is neither a Loader nor a MainMenuActivity is taken as a BaseActivity,
     * which is finished after the new task starts.
     */
    private void handleAction(String data, String action, Integer id) {
        if (mContext instanceof Loader) {
            openMainActivity(data, action, id);
        } else if (mContext instanceof MainMenuActivity) {
            ((MainMenuActivity) mContext).handleNotification(data, action, id);
        } else {
            openMainActivity(data, action, id);
            ((BaseActivity) mContext).finish();
        }
    }

    private void openMainActivity(String data, String action, Integer id) {
        Intent intent = new Intent(mContext, MainMenuActivity.class);
        Bundle bundle = new Bundle();
        if (data != null)
            bundle.putString("data", data);
        bundle.putString("action", action);
        // An id of 0 means none, so the extra is left out.
        if (id != 0)
            bundle.putInt("id", id);
        bundle.putBoolean("notificationOpened",true);
        intent.putExtras(bundle);
        // CLEAR_TASK with NEW_TASK removes the existing task's activities, so MainMenuActivity
        // becomes the only screen and back does not return to the previous one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    private void openMainActivity(Intent intent){
        mContext.startActivity(intent);
    }

    private void openMainActivity(){
        Intent intent = new Intent(mContext, MainMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openMainActivity(intent);
    }
}
