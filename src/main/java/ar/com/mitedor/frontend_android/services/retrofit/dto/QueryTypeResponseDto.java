/*
 * Describes a query type by id and name with its list of categories, each an id and name pair. The
 * categories list stays null unless filled.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.util.List;

public class QueryTypeResponseDto {
    private Integer id;
    private String name;
    private List<QueryCategoryDto> categories = null;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<QueryCategoryDto> getCategories() {
        return categories;
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing QueryTypeResponseDto.
     */
    public class QueryCategoryDto {
        private Integer id;
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

    }
}
