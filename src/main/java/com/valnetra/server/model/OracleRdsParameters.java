package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Oracle RDS connection of a source database; the caller stores the password encrypted.
 */
@Getter
@Setter
public class OracleRdsParameters {
    private String password;
}
