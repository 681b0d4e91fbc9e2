package ar.com.mitedor.frontend_android.services.retrofit.dto;

/**
 * Request body pairing the OneSignal player id with its push registration token. It has setters
 * only.
 */
public class OSPlayerIDDto {

    /**
     * ID de usuario generado por onesignal para push notifications
     */
    private String playerId;

    /**
     * token generado por firebase con el cual onesignal envia notificaciones
     */
    private String registrationId;

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
