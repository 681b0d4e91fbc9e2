package ar.com.mitedor.frontend_android.services.retrofit.service;

import ar.com.mitedor.frontend_android.entities.Order;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationConfirmationRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.DeliveryLocationResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.OrderResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.PharmacyResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.MitedorResponse;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Order endpoints. order/coordination is both a GET for reading and a POST for confirming or
 * rejecting, and the POST has no payload type. getDeliveryLocation is keyed by deliveryNumber, not
 * idOrder. Retrofit leaves null query parameters out of the URL.
 */
public interface OrderService {

    // Obtiene lista de "mis pedidos"
    @GET("order/list")
    retrofit2.Call<MitedorResponse<List<Order>>> getOrderList(@Query("idOrder") Integer id);

    // Obtiene el detalle del pedido seleccionado.
    @GET("order/get")
    retrofit2.Call<MitedorResponse<OrderResponseDto>> getOrder(@Query("idOrder") Integer id);

    // Obtiene las farmacias para el pedido seleccionado
    @GET("order/pharmacySearch")
    retrofit2.Call<MitedorResponse<List<PharmacyResponseDto>>> getPharmacies(@Query("idOrder") Integer idOrder);

    // Obtiene la ubicacion y estado de la entrega asociada al número de pedido
    @GET("order/deliveryLocation")
    retrofit2.Call<MitedorResponse<DeliveryLocationResponseDto>> getDeliveryLocation(@Query("deliveryNumber") Integer deliveryNumber);

    // Obtiene datos de la relación médica, farmacia y cobertura asociadas al pedido
    @GET("order/coordination")
    retrofit2.Call<MitedorResponse<CoordinationResponseDto>> getCoordinationDetails(@Query("idOrder") Integer idOrder);

    // Acepta o cancela la relación médica, farmacia y cobertura asociada al pedido
    @POST("order/coordination")
    retrofit2.Call<MitedorResponse<Void>> confirmOrRejectCoordination(@Body CoordinationConfirmationRequestDto confirmationRequest);
}
