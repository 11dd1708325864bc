package galnoza;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Jackson type of a JSON object read by a {@link JsonTextConverter}.
 */
final class MapTypeReference extends TypeReference<Map<String, Object>> {

    /**
     * @param converter the converter that reads the JSON content
     */
    MapTypeReference(JsonTextConverter converter) {
        super();
    }
}
