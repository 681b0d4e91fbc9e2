/*
 * Retrofit interface with one GET to the relative path home, whose reply is parsed as a
 * MitedorResponse wrapping HomeResponseDto.
 */
package ar.com.mitedor.frontend_android.services.retrofit.service;

import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.MitedorResponse;

import retrofit2.http.GET;

public interface HomeService {

    @GET("home")
    retrofit2.Call<MitedorResponse<HomeResponseDto>> getHomeDetails();
}
