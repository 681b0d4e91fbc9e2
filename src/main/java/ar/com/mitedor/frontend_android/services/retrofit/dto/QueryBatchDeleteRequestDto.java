package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.util.ArrayList;

/**
 * Request body listing, as strings, the ids of the queries to delete.
 */
public class QueryBatchDeleteRequestDto {

    private ArrayList<String> queries;

    public void setQueries(ArrayList<String> queries) {
        this.queries = queries;
    }
}
