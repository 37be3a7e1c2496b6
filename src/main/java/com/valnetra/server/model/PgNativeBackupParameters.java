package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * PostgreSQL native backup settings of a source database: the source connection and the staging
 * database. The caller stores both passwords encrypted.
 */
@Getter
@Setter
public class PgNativeBackupParameters {
    private SourceDbParameters sourceDbParameters;
    private StagingDbParameters stagingDbParameters;

    @Getter
    @Setter
    public static class SourceDbParameters {
        private String dbPassword;
    }

    @Getter
    @Setter
    public static class StagingDbParameters {
        private String vdbPassword;
    }
}
