package ar.com.mitedor.frontend_android.services.retrofit.service;

import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.RegisterRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.MitedorResponse;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Session endpoints. recoverPassword and signUp both send RegisterRequestDto, and all three answer
 * with LoginResponseDto, so those DTOs must keep the fields every endpoint needs.
 */
public interface SessionService {

    // Se intenta el login con las credenciales enviadas
    @POST("login")
    retrofit2.Call<MitedorResponse<LoginResponseDto>> login(@Body LoginRequestDto loginRequestDto);

    // Recupera la contraseña con el email enviado
    @POST("password-recovery")
    retrofit2.Call<MitedorResponse<LoginResponseDto>> recoverPassword(@Body RegisterRequestDto registerRequestDto);

    // Registra un nuevo usuario con los datos enviados
    @POST("registration")
    retrofit2.Call<MitedorResponse<LoginResponseDto>> signUp(@Body RegisterRequestDto registerRequestDto);

}
