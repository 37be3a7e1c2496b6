package com.valnetra.server.model;

/**
 * Oracle point-in-time recovery parameters of a source database.
 * No caller names a member of it yet; it is stored and read back as JSON.
 */
public class OraclePitrParameters {
}
