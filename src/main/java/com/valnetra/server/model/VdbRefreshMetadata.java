package com.valnetra.server.model;

/**
 * Refresh metadata of the VDBs made from a source database.
 * No caller names a member of it yet; it is stored and read back as JSON.
 */
public class VdbRefreshMetadata {
}
