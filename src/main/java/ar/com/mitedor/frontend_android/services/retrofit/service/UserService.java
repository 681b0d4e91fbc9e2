package ar.com.mitedor.frontend_android.services.retrofit.service;

import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.services.retrofit.dto.BindAffiliateDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.OSPlayerIDDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.MitedorResponse;
import ar.com.mitedor.frontend_android.services.retrofit.dto.UnbindAffiliateDto;

import org.json.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Affiliate and device endpoints. relateUser returns the bound User while unrelateUser returns a
 * LoginResponseDto. logOut takes no parameters and sends no body. updateOSPlayerID has no payload
 * type.
 */
public interface UserService {

    // Relaciona un nuevo afiliado con el usuario a traves de su credencial
    @POST("bindAffiliate")
    retrofit2.Call<MitedorResponse<User>> relateUser(@Body BindAffiliateDto bindAffiliateDto);

    // Desvincula el usuario seleccionado, es valido tanto para perfiles de titular como de familiar
    @POST("unbindAffiliate")
    retrofit2.Call<MitedorResponse<LoginResponseDto>> unrelateUser(@Body UnbindAffiliateDto unbindAffiliateDto);

    // Actualiza el id asociado al dispositivo del usuario para obtener notificaciones push.
    @POST("updatePlayerId")
    retrofit2.Call<MitedorResponse<Void>> updateOSPlayerID(@Body OSPlayerIDDto osPlayerIDDto);

    // Deslogueo do usuário.
    @POST("logout")
    retrofit2.Call<MitedorResponse<JSONObject>> logOut();

}
