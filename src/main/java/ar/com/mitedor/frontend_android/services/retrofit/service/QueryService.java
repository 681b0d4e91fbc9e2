package ar.com.mitedor.frontend_android.services.retrofit.service;

import ar.com.mitedor.frontend_android.entities.QueryResponse;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryBatchDeleteRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryBatchDeleteResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryCreationDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryTypeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.MitedorResponse;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Query endpoints. Batch deletion is a POST with a body, not a DELETE. Query types come from
 * entity/queryTypeList rather than a path under query/. createQuery expects the same DTO type back
 * inside MitedorResponse.
 */
public interface QueryService {

    // Obtiene la lista de consultas realizadas del usuario.
    @GET("query/list")
    retrofit2.Call<MitedorResponse<List<QueryResponse>>> getQueryList();

    // Obtiene los detalles de la consulta seleccionada por el usuario.
    @GET("query/get")
    retrofit2.Call<MitedorResponse<QueryResponse>> getQuery(@Query("idQuery") Integer id);

    // Elimina las consultas seleccionadas por el usuario.
    @POST("query/deletebatch")
    retrofit2.Call<MitedorResponse<QueryBatchDeleteResponseDto>> deleteQueries(@Body QueryBatchDeleteRequestDto deleteRequestDto);

    // Obtiene la lista de tipos de consulta
    @GET("entity/queryTypeList")
    retrofit2.Call<MitedorResponse<List<QueryTypeResponseDto>>> getQueryTypes();

    // Crea una nueva consulta
    @POST("query/create")
    retrofit2.Call<MitedorResponse<QueryCreationDto>> createQuery(@Body QueryCreationDto queryCreationDto);

}
