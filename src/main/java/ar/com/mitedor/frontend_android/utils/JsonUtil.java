/*
 * Static helpers that route JSON parsing, serialization and tree or Map conversion through one
 * shared Jackson ObjectMapper with default settings; every failure reaches the caller as a checked
 * Exception.
 */
package ar.com.mitedor.frontend_android.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JsonUtil {

    private static final ObjectMapper mapper = new ObjectMapper();


    static public <T> T fromJson(byte[] json, Class<T> clazz) throws Exception {
        return mapper.readValue(json, clazz);
    }

    static public <T> T fromJson(String json, Class<T> clazz) throws Exception {
        return mapper.readValue(json, clazz);
    }

    static public String asJson(Object obj) throws Exception {
        return mapper.writeValueAsString(obj);
    }

    static public <T> T convert(JsonNode jsonNode, Class<T> clazz) throws Exception {
        return mapper.treeToValue(jsonNode, clazz);
    }

    /**
     * convertValue maps the Map in memory without producing JSON text, e.g. {"id": 3} into a class
     * with an id field.
     */
    static public <T> T convert(Map<String, Object> obj, Class<T> clazz) throws Exception {
        return mapper.convertValue(obj, clazz);
    }
}
