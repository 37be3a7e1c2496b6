package com.valnetra.server.model.representation.response;

import com.valnetra.server.enums.VdbStatus;
import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

/**
 * A VDB volume with the VDB fields found for it and its status.
 */
@Getter
@Setter
public class VdbWithStatusResponse {
    private String id;
    private String volumeId;
    private String name;
    private String description;
    private Timestamp createdAt;
    private String dstDbHomeId;
    private String dbSid;
    private int dbPort;
    private String dstPathSuffix;
    private VdbStatus status;
}
