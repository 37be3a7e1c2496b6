package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * MSSQL RDS connection of a source database; the caller stores the password encrypted.
 */
@Getter
@Setter
public class MssqlRdsParameters {
    private String password;
}
