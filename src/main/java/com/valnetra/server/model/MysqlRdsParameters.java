package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * MySQL RDS settings of a source database; the caller stores every password encrypted.
 */
@Getter
@Setter
public class MysqlRdsParameters {
    private String dbPassword;
    private String vdbPassword;
    private MysqlRdsConnectivityParameters masterConnectivityParameters;
    private MysqlRdsConnectivityParameters replicaConnectivityParameters;
}
