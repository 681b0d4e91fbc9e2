/*
 * Carries one sapId string through a getter and setter pair.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

public class UnbindAffiliateDto {

    private String sapId;

    public String getSapId() {
        return sapId;
    }

    public void setSapId(String sapId) {
        this.sapId = sapId;
    }

}
