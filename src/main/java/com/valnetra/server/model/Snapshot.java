package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

/**
 * A snapshot (row of snapshots) of its parent volume. shared is filled only by the query that
 * selects it.
 */
@Getter
@Setter
public class Snapshot {
    private String id;
    private String parentId;
    private String name;
    private String description;
    private String sourcePath;
    private Timestamp createdAt;
    private boolean masked;
    private Timestamp createdAtDbTimestamp;
    private String dbScanStatus;
    private String dbScanErrorDescription;
    private String mirrorStatus;
    private boolean shared;

    public Snapshot(String id, String parentId, String name, String description, String sourcePath) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.description = description;
        this.sourcePath = sourcePath;
    }
}
