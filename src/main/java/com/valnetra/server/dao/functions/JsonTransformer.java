package com.valnetra.server.dao.functions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.valnetra.server.ServerApp;
import org.jdbi.v3.core.argument.Argument;
import org.jdbi.v3.core.argument.ArgumentFactory;
import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.generic.GenericTypes;

import java.lang.reflect.Type;
import java.sql.Types;
import java.util.List;
import java.util.Optional;

/**
 * Writes objects as JSON text: the target of the SQL function TOJSON, and the Jdbi argument for
 * bean properties whose type is a model class, a JsonNode or a List. The text is bound as a
 * string, which H2 stores in a JSON column as a JSON string; the DAOs' mappers unwrap it.
 */
public class JsonTransformer implements ArgumentFactory {
    private static final String MODEL_PACKAGE = "com.valnetra.server.model";

    /**
     * Null stays null.
     */
    public static String toJsonNode(Object value) throws JsonProcessingException {
        return value == null ? null : ServerApp.getObjectMapper().writeValueAsString(value);
    }

    @Override
    public Optional<Argument> build(Type type, Object value, ConfigRegistry config) {
        Class<?> rawType = GenericTypes.getErasedType(type);
        String packageName = rawType.getPackageName();
        if (!packageName.equals(MODEL_PACKAGE) && !packageName.startsWith(MODEL_PACKAGE + ".")
                && !JsonNode.class.isAssignableFrom(rawType) && !List.class.isAssignableFrom(rawType)) {
            return Optional.empty();
        }
        try {
            String json = toJsonNode(value);
            return Optional.of((position, statement, ctx) -> {
                if (json == null) {
                    statement.setNull(position, Types.VARCHAR);
                } else {
                    statement.setString(position, json);
                }
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not write " + rawType.getName() + " as JSON", e);
        }
    }
}
