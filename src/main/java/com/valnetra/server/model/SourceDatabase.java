/*
 * Bean for one source database row: id, owning agent id, connection and backup settings, storage
 * settings, and optional JSON parameter objects for each kind of source. The constructor fills
 * only the connection and backup fields. Everything else starts as null, 0 or false and is set
 * through the Lombok setters. Plain fields hold secrets as given, while the nested parameter
 * objects hold secrets already encrypted by the caller, as the example does with
 * EncryptionService. JsonTransformer binds each model-package object, the ObjectNode and the PDB
 * list as JSON text.
 */
package com.valnetra.server.model;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnetra.server.model.representation.response.OraclePdb;
import lombok.Getter;
import lombok.Setter;

import java.sql.Timestamp;
import java.util.List;

/**
 * A source database (row of src_databases) attached to an agent through agentId. Secrets are held
 * plain here; the DAO encrypts the password-like columns in SQL.
 */
@Getter
@Setter
public class SourceDatabase {
    private String id;
    private String agentId;
    private String name;
    private String description;
    private String version;
    private String dbUser;
    /**
     * Secret columns such as this one are plain in the bean and encrypted in SQL by the DAO.
     */
    private String dbPassword;
    private String newDbPassword;
    private String sysPassword;
    private String backupLogin;
    private String backupPassword;
    private int dbPort;
    private String dbService;
    private String osUser;
    private String dbSid;
    private String dbHomeDir;
    private String instanceName;
    private String backupPath;
    /**
     * Boxed Boolean, so the value can be null as well as true or false; the example passes null.
     */
    private Boolean isLocalBackupFolder;
    private String type;
    private int parallelProcessNo;
    private boolean compression;
    private boolean encryptionEnabled;
    private boolean dbScanEnabled;
    private String tnsAlias;
    private boolean copyOnlyBackup;
    /**
     * Bound as JSON text by JsonTransformer because ObjectNode is a JsonNode.
     */
    private ObjectNode refreshSchedule;
    private String storageType;
    private int capacityGB;
    private String storageUser;
    private String storagePassword;
    private String iqn;
    private String sourceDbName;
    /**
     * The example sets this with both credentials already encrypted; Cipher.decrypt turns them
     * back.
     */
    private AWSParameters awsParameters;
    private OracleRdsParameters oracleRdsParameters;
    private OraclePitrParameters oraclePitrParameters;
    private MssqlRdsParameters mssqlRdsParameters;
    private MssqlAzureParameters mssqlAzureParameters;
    private String mssqlVdbUser;
    private String mssqlVdbPassword;
    /**
     * A List, so JsonTransformer writes the whole list as one JSON text.
     */
    private List<OraclePdb> oraclePdbParameters;
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;
    private MysqlRdsParameters mysqlRdsParameters;
    private PgNativeBackupParameters pgNativeBackupParameters;
    private VdbRefreshMetadata vdbRefreshMetadata;
    private MirrorParameters mirrorParameters;
    private String mirrorStatus;
    /**
     * Not set by the constructor; it stays null until set.
     */
    private GiAgent agent;
    private Timestamp createdAt;

    /**
     * Takes only the connection, backup and flag fields; storage settings, JSON parameters, agent
     * and createdAt must be set afterwards.
     */
    public SourceDatabase(String id, String agentId, String name, String description, String version,
                          String dbUser, String dbPassword, String newDbPassword, String sysPassword,
                          String backupLogin, String backupPassword, int dbPort, String dbService,
                          String osUser, String dbSid, String dbHomeDir, String instanceName,
                          String backupPath, Boolean isLocalBackupFolder, String type, int parallelProcessNo,
                          boolean compression, boolean encryptionEnabled, boolean dbScanEnabled,
                          String tnsAlias, boolean copyOnlyBackup) {
        this.id = id;
        this.agentId = agentId;
        this.name = name;
        this.description = description;
        this.version = version;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.newDbPassword = newDbPassword;
        this.sysPassword = sysPassword;
        this.backupLogin = backupLogin;
        this.backupPassword = backupPassword;
        this.dbPort = dbPort;
        this.dbService = dbService;
        this.osUser = osUser;
        this.dbSid = dbSid;
        this.dbHomeDir = dbHomeDir;
        this.instanceName = instanceName;
        this.backupPath = backupPath;
        this.isLocalBackupFolder = isLocalBackupFolder;
        this.type = type;
        this.parallelProcessNo = parallelProcessNo;
        this.compression = compression;
        this.encryptionEnabled = encryptionEnabled;
        this.dbScanEnabled = dbScanEnabled;
        this.tnsAlias = tnsAlias;
        this.copyOnlyBackup = copyOnlyBackup;
    }
}
