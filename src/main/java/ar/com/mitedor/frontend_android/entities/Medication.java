package ar.com.mitedor.frontend_android.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A drug of an order, a delivery or a coordination, read by Gson. Serializable because Delivery
 * carries a list of them in a Bundle.
 */
public class Medication implements Serializable {
    private String name;
    private String laboratory;
    private Integer amount;
    private String monodrug;
    private String batch;
    private String expirationDate;
    /**
     * Trace codes of the units delivered.
     */
    private ArrayList<String> traces = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getLaboratory() {
        return laboratory;
    }

    public Integer getAmount() {
        return amount;
    }

    public String getMonodrug() {
        return monodrug;
    }

    public String getBatch() {
        return batch;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public ArrayList<String> getTraces() {
        return traces;
    }
}
