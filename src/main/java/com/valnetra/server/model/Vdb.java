/*
 * Bean for one VDB row built on a volume, identified by volumeId. The constructor sets every
 * field, so a Vdb can be built in one call. pitrTime is kept as a plain string, in the form the
 * caller passes.
 */
package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

/**
 * A VDB (row of vdbs) made on a volume; dstDbHomeId and dbSid are stored in dst_ora_home_id and
 * ora_sid.
 */
@Getter
@Setter
public class Vdb {
    private String id;
    private String volumeId;
    private String name;
    private String description;
    private Timestamp createdAt;
    private String dstDbHomeId;
    private String dbSid;
    private String instanceName;
    /**
     * A primitive int, so an unset port reads as 0 rather than null.
     */
    private int dbPort;
    private String dstPathSuffix;
    private String pitrTime;

    public Vdb(String id, String volumeId, String name, String description, Timestamp createdAt, String dstDbHomeId,
               String dbSid, String instanceName, int dbPort, String dstPathSuffix, String pitrTime) {
        this.id = id;
        this.volumeId = volumeId;
        this.name = name;
        this.description = description;
        this.createdAt = createdAt;
        this.dstDbHomeId = dstDbHomeId;
        this.dbSid = dbSid;
        this.instanceName = instanceName;
        this.dbPort = dbPort;
        this.dstPathSuffix = dstPathSuffix;
        this.pitrTime = pitrTime;
    }
}
