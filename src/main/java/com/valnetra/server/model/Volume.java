/*
 * Bean for one volume row: parent id, type, paths, snapshot interval, the last database settings,
 * and size and scan fields. The constructor covers most columns. createdAt, failed, masked, the
 * two activation times and refreshSchedule are left at null, false or 0 for setters.
 * JsonTransformer writes refreshSchedule to its column as JSON text because it is a JsonNode.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.databind.node.ObjectNode;
import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

/**
 * A volume (row of volumes); its parent is a source database, another volume or a snapshot.
 * refreshSchedule is stored in the snapshot_schedule column.
 */
@Getter
@Setter
public class Volume {
    private String id;
    private String parentId;
    private String type;
    private String name;
    private String description;
    private Timestamp updatedAt;
    private String sourcePath;
    private String targetPath;
    /**
     * The example and the tests both pass 60.
     */
    private int snapshotInterval;
    private String lastDbSid;
    private String lastInstanceName;
    private String lastDbHome;
    private int lastDbPort;
    private String notificationMsg;
    private String iqn;
    private boolean encryptionEnabled;
    /**
     * A long; the example and the tests pass -1 at creation.
     */
    private long dbSize;
    private String dbSizeErrorDesc;
    private boolean dbScanEnabled;
    /**
     * Not a constructor parameter, so callers set it with setCreatedAt before adding the volume,
     * as the example and the tests do.
     */
    private Timestamp createdAt;
    private boolean failed;
    private boolean masked;
    /**
     * Primitive longs, so an unset activation time reads as 0.
     */
    private long startActivationTime;
    private long endActivationTime;
    private ObjectNode refreshSchedule;

    /**
     * Takes nineteen values in column order; reordering parameters of the same type, such as the
     * many Strings, would compile silently.
     */
    public Volume(String id, String parentId, String type, String name, String description, Timestamp updatedAt,
                  String sourcePath, String targetPath, int snapshotInterval, String lastDbSid,
                  String lastInstanceName, String lastDbHome, int lastDbPort, String notificationMsg, String iqn,
                  boolean encryptionEnabled, long dbSize, String dbSizeErrorDesc, boolean dbScanEnabled) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.updatedAt = updatedAt;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.snapshotInterval = snapshotInterval;
        this.lastDbSid = lastDbSid;
        this.lastInstanceName = lastInstanceName;
        this.lastDbHome = lastDbHome;
        this.lastDbPort = lastDbPort;
        this.notificationMsg = notificationMsg;
        this.iqn = iqn;
        this.encryptionEnabled = encryptionEnabled;
        this.dbSize = dbSize;
        this.dbSizeErrorDesc = dbSizeErrorDesc;
        this.dbScanEnabled = dbScanEnabled;
    }
}
