/*
 * Holds one date and shift choice of a coordination proposal as two text and code pairs. It has
 * plain getters and setters and no checks, so any field may be null until set or deserialized.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.io.Serializable;

public class CoordinationProposalDateDto implements Serializable {
    private String dateText;
    private String dateCode;
    private String shiftText;
    private String shiftCode;

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getDateCode() {
        return dateCode;
    }

    public void setDateCode(String dateCode) {
        this.dateCode = dateCode;
    }

    public String getShiftText() {
        return shiftText;
    }

    public void setShiftText(String shiftText) {
        this.shiftText = shiftText;
    }

    public String getShiftCode() {
        return shiftCode;
    }

    public void setShiftCode(String shiftCode) {
        this.shiftCode = shiftCode;
    }
}
