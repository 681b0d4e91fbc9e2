/*
 * Retrofit interface for notifications: fetch the list, fetch one by the idNotification query
 * parameter, and delete several at once through a POST with a request body. Every reply is parsed
 * as a MitedorResponse wrapping the given type, and paths are relative to the client's base URL.
 */
package ar.com.mitedor.frontend_android.services.retrofit.service;

import ar.com.mitedor.frontend_android.entities.Notification;
import ar.com.mitedor.frontend_android.services.retrofit.dto.NotificationBatchDeleteRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.NotificationBatchDeleteResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.MitedorResponse;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Each method only builds a Call; nothing is sent until execute or enqueue is invoked on it.
 */
public interface NotificationService {

    // Obtiene la lista de notificaciones
    @GET("notification/list")
    retrofit2.Call<MitedorResponse<List<Notification>>> getNotificationList();

    // Obtiene los detalles de una notificación en particular
    @GET("notification/get")
    retrofit2.Call<MitedorResponse<Notification>> getNotificationDetails(@Query("idNotification") Integer id);

    // Elimina las notificaciones
    @POST("notification/deletebatch")
    retrofit2.Call<MitedorResponse<NotificationBatchDeleteResponseDto>> deleteNotifications(@Body NotificationBatchDeleteRequestDto deleteRequestDto);

}
