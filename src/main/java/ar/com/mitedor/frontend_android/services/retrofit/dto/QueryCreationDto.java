/*
 * Holds a new query's category type and description. idQuery has only a getter, so only
 * deserialization can fill it.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

public class QueryCreationDto {

    private Integer idQuery;

    private Integer idCategoryType;

    private String description;

    public Integer getIdQuery() {
        return idQuery;
    }

    public void setIdCategoryType(Integer idCategoryType) {
        this.idCategoryType = idCategoryType;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
