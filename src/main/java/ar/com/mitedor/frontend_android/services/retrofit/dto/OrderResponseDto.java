package ar.com.mitedor.frontend_android.services.retrofit.dto;

import ar.com.mitedor.frontend_android.entities.Delivery;
import ar.com.mitedor.frontend_android.entities.Medication;

import java.util.ArrayList;

/**
 * Order detail filled by Gson. The Boolean flags and the lists are unboxed or sized by
 * OrderDetailFragment, so the server must send them all.
 */
public class OrderResponseDto {

    private Integer idOrder;

    private Integer orderNumber;

    /**
     * Estado para mostrar, por ejemplo "Finalizado"
     */
    private String status;

    /**
     * Código del estado, por ejemplo "REVISION" o "AUDITORIA"
     */
    private String statusCode;

    private Boolean partial;

    private Boolean coordinable;

    private Boolean allowUploads;

    private ArrayList<Medication> drugs;

    /**
     * Medicamentos que quedan por coordinar y entregar
     */
    private ArrayList<Medication> drugsToDeliver;

    private ArrayList<Delivery> deliveries;

    public Integer getIdOrder() {
        return idOrder;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public Boolean getPartial() {
        return partial;
    }

    public Boolean getCoordinable() {
        return coordinable;
    }

    public Boolean getAllowUploads() {
        return allowUploads;
    }

    public ArrayList<Medication> getDrugs() {
        return drugs;
    }

    public ArrayList<Medication> getDrugsToDeliver() {
        return drugsToDeliver;
    }

    public ArrayList<Delivery> getDeliveries() {
        return deliveries;
    }
}
