package com.valnetra.server;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Entry point of the persistence layer: holds the Jackson mapper shared by the DAOs' row mappers.
 */
public class ServerApp {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
