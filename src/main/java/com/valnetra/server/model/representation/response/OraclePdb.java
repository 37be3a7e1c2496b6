package com.valnetra.server.model.representation.response;

/**
 * One pluggable database of an Oracle source.
 * No caller names a member of it yet; it is stored and read back as JSON.
 */
public class OraclePdb {
}
