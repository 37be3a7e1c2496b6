package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * MSSQL Azure storage of a source database; the caller stores the SAS token encrypted.
 */
@Getter
@Setter
public class MssqlAzureParameters {
    private String sasToken;
}
