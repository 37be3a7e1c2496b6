package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Connection to a MySQL RDS master or replica; the caller stores the password encrypted.
 */
@Getter
@Setter
public class MysqlRdsConnectivityParameters {
    private String dbPassword;
}
