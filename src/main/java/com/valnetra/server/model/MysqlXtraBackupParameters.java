package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * MySQL XtraBackup settings of a source database; the caller stores both passwords encrypted.
 */
@Getter
@Setter
public class MysqlXtraBackupParameters {
    private String password;
    private String vdbPassword;
}
