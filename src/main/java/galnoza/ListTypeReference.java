package galnoza;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Jackson type of a JSON array read by a {@link JsonTextConverter}.
 */
final class ListTypeReference extends TypeReference<List<Object>> {

    /**
     * @param converter the converter that reads the JSON content
     */
    ListTypeReference(JsonTextConverter converter) {
        super();
    }
}
