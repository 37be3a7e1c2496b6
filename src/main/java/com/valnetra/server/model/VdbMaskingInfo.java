/*
 * Bean for the masking record of a VDB, keyed by vdbId. It holds the endpoint, data model, policy
 * and process ids plus a creation time. The constructor sets every field.
 */
package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;

/**
 * The masking run of a VDB (row of vdb_masking_info); one per VDB.
 */
@Getter
@Setter
public class VdbMaskingInfo {
    private String vdbId;
    private String endpointId;
    private String dataModelId;
    private String policyId;
    private String pid;
    /**
     * Set by the caller through the constructor; the bean does not fill a time itself.
     */
    private Timestamp createdAt;

    public VdbMaskingInfo(String vdbId, String endpointId, String dataModelId, String policyId, String pid,
                          Timestamp createdAt) {
        this.vdbId = vdbId;
        this.endpointId = endpointId;
        this.dataModelId = dataModelId;
        this.policyId = policyId;
        this.pid = pid;
        this.createdAt = createdAt;
    }
}
