package ar.com.mitedor.frontend_android.services.retrofit.dto;

/**
 * Body of a notification batch deletion. The caller only needs the success code, so no field is
 * read and Gson skips whatever keys the server sends.
 */
public class NotificationBatchDeleteResponseDto {
}
