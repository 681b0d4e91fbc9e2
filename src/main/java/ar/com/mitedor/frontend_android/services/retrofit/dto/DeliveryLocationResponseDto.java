/*
 * Gives read-only access to a delivery's location data: order and delivery numbers, distributor,
 * patent, and arrival time and distance already formatted as text. It has only getters, so its
 * fields can be filled only by reflection, as a JSON converter does.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

public class DeliveryLocationResponseDto {

    /**
     * Numero de orden
     */
    private Integer orderNumber;
    /**
     * número de entrega
     */
    private Integer deliveryNumber;

    /**
     * Distribuidor
     */
    private String distributor;

    /**
     * Patente
     */
    private String patent;

    /**
     * Hora estimada de llegada formateada
     */
    private String arrivalTime;

    /**
     * distancia formateada
     */
    private String distance;

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public Integer getDeliveryNumber() {
        return deliveryNumber;
    }

    public String getDistributor() {
        return distributor;
    }

    public String getPatent() {
        return patent;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getDistance() {
        return distance;
    }
}
