/*
 * Jdbi SQL-object interface over two tables: agents (gi_agents) and the source databases attached
 * to them (src_databases). Writes bind bean properties into SQL strings that wrap secret columns
 * in the ENCRYPTC alias, and reads wrap the same columns in DECRYPTC before handing each row to
 * one of the nested row mappers. Agent lookups join both tables and fold the joined rows into one
 * GiAgent per agent through AgentDatabaseReducer, while source lookups share one SELECT prefix
 * with different WHERE clauses. SourceDatabaseMapper parses the JSON parameter columns and
 * decrypts the secrets inside them through Cipher. createTables must run before any other method,
 * since it registers the SQL aliases the other statements call.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.dao.functions.Cipher;
import com.valnetra.server.model.AWSParameters;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.MirrorParameters;
import com.valnetra.server.model.MssqlAzureParameters;
import com.valnetra.server.model.MssqlRdsParameters;
import com.valnetra.server.model.MysqlRdsConnectivityParameters;
import com.valnetra.server.model.MysqlRdsParameters;
import com.valnetra.server.model.MysqlXtraBackupParameters;
import com.valnetra.server.model.OraclePitrParameters;
import com.valnetra.server.model.OracleRdsParameters;
import com.valnetra.server.model.PgNativeBackupParameters;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.VdbRefreshMetadata;
import com.valnetra.server.model.representation.SourceDetails4Role;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.result.LinkedHashMapRowReducer;
import org.jdbi.v3.core.result.RowView;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMappers;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface SrcAgentDao extends AbstractAgentDao<GiAgent> {

    /**
     * Two statements in one string: the agents table, then a unique index on (host, port), so
     * inserting a second agent with the same host and port fails. IF NOT EXISTS makes the script
     * repeatable at every start, but a table that already exists is left as it is and gains no new
     * columns.
     */
    String CREATE_TABLE_GI_AGENTS = "CREATE TABLE IF NOT EXISTS gi_agents (" +
            "id           VARCHAR(10) PRIMARY KEY NOT NULL, " +
            "host         VARCHAR(100) NOT NULL, " +
            "port         INT NOT NULL, " +
            "protocol     VARCHAR(10) NOT NULL, " +
            "os           VARCHAR(500), " +
            "name         VARCHAR(50) NOT NULL, " +
            "description  VARCHAR(255)," +
            "mountOpt     VARCHAR(500), " +
            "mirror_status  VARCHAR(50)); " +
            "CREATE UNIQUE INDEX IF NOT EXISTS HOST_N_PORT_INDEX_GI ON gi_agents (host, port); ";

    /**
     * Deletes the agent, then its sources, inside one transaction. Referential integrity is
     * switched off around the two deletes because the gi_agents row is removed while src_databases
     * rows still reference it through the foreign key; with the check on, the first DELETE would
     * be rejected.
     */
    String DELETE_GI_AGENT = "SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; " +
            "DELETE FROM gi_agents WHERE id = :id; " +
            "DELETE FROM src_databases WHERE gi_agent_id = :id; COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ";

    /**
     * Same ordering and integrity switch as DELETE_GI_AGENT, applied to every row of both tables.
     */
    String DELETE_ALL_GI_AGENTS = "SET REFERENTIAL_INTEGRITY FALSE; BEGIN TRANSACTION; " +
            "DELETE FROM gi_agents; DELETE FROM src_databases; COMMIT; SET REFERENTIAL_INTEGRITY TRUE; ";

    /**
     * Source-database table; each row belongs to one agent through gi_agent_id, which the foreign
     * key requires to name an existing agent, so agents are created first. Password-like columns
     * hold ENCRYPTC output, and the JSON columns hold serialized parameter objects that
     * SourceDatabaseMapper parses back.
     */
    String CREATE_TABLE_SRC_DATABASES = "CREATE TABLE IF NOT EXISTS src_databases (" +
            "id                   VARCHAR(10) PRIMARY KEY NOT NULL, " +
            "gi_agent_id          VARCHAR(10) NOT NULL, " +
            "name                 VARCHAR(50), " +
            "description          VARCHAR(255), " +
            "version              VARCHAR(50), " +
            "db_user              VARCHAR(50), " +
            "db_password          VARCHAR(200), " +
            "new_db_password      VARCHAR(200), " +
            "sys_password         VARCHAR(200), " +
            "backup_login         VARCHAR(50), " +
            "backup_password      VARCHAR(400), " +
            "db_port              INT NOT NULL, " +
            "db_service           VARCHAR(1000), " +
            "os_user              VARCHAR(255), " +
            "db_sid               VARCHAR(50), " +
            "db_home_dir          VARCHAR(255), " +
            "instance_name        VARCHAR(255), " +
            "backup_path          VARCHAR(255), " +
            "parallel_process_no  INT NOT NULL, " +
            "type                 VARCHAR(50) COMMENT('LIVE or RMAN'), " +
            "refresh_schedule     JSON, " +
            "storage_type         VARCHAR(50) COMMENT('ISCSI or NFS'), " +
            "capacity_gb          INT, " +
            "storage_user         VARCHAR(50), " +
            "storage_password     VARCHAR(255), " +
            "iqn                  VARCHAR(255), " +
            "source_db_name       VARCHAR(50), " +
            "created_at           TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
            "aws_parameters       JSON, " +
            "oracle_rds_parameters  JSON, " +
            "oracle_pitr_parameters  JSON, " +
            "mssql_rds_parameters   JSON, " +
            "mssql_azure_parameters JSON, " +
            "mssql_vdb_user         VARCHAR(50), " +
            "mssql_vdb_password     VARCHAR(255), " +
            "compression            TINYINT, " +
            "encryption             BOOLEAN, " +
            "tns_alias              VARCHAR(10000), " +
            "is_local_backup_folder BOOLEAN, " +
            "is_copy_only_backup    BOOLEAN DEFAULT FALSE, " +
            "oracle_pdb_parameters  JSON, " +
            "mysql_xtra_backup_parameters JSON, " +
            "mysql_rds_parameters         JSON, " +
            "db_scan_enabled         BOOLEAN, " +
            "pg_native_backup_parameters JSON, " +
            "vdb_refresh_metadata  JSON, " +
            "mirror_parameters       JSON, " +
            "mirror_status           VARCHAR(50), " +
            "FOREIGN KEY (gi_agent_id) references gi_agents(id)); ";

    /**
     * Shared SELECT prefix for source lookups, joining each source to its agent, so a source whose
     * agent row is missing is not returned. Each DECRYPTC call is aliased to the quoted label
     * "src_databases.<column>", so SourceDatabaseMapper finds decrypted values under the same
     * labels it uses for plain columns. gi_agents.mirror_status is aliased for the same reason.
     * The string ends in a space so callers can append a WHERE clause directly.
     */
    String SELECT_FROM_SRC_DATABASES = "SELECT " +
            "src_databases.id, " +
            "src_databases.gi_agent_id, " +
            "src_databases.name, " +
            "src_databases.description, " +
            "src_databases.version, " +
            "src_databases.db_user, " +
            "DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", " +
            "DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", " +
            "DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", " +
            "src_databases.backup_login, " +
            "DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", " +
            "src_databases.db_port, " +
            "src_databases.db_service, " +
            "src_databases.os_user, " +
            "src_databases.db_sid, " +
            "src_databases.db_home_dir, " +
            "src_databases.instance_name, " +
            "src_databases.backup_path, " +
            "src_databases.type, " +
            "src_databases.parallel_process_no, " +
            "src_databases.refresh_schedule, " +
            "src_databases.compression, " +
            "src_databases.encryption, " +
            "src_databases.tns_alias, " +
            "src_databases.is_copy_only_backup, " +
            "src_databases.db_scan_enabled, " +
            "src_databases.storage_type, " +
            "src_databases.capacity_gb, " +
            "src_databases.storage_user, " +
            "DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", " +
            "src_databases.iqn, " +
            "src_databases.source_db_name, " +
            "src_databases.created_at, " +
            "src_databases.aws_parameters, " +
            "src_databases.oracle_rds_parameters, " +
            "src_databases.oracle_pitr_parameters, " +
            "src_databases.mssql_rds_parameters, " +
            "src_databases.mssql_azure_parameters, " +
            "src_databases.mssql_vdb_user, " +
            "DECRYPTC(src_databases.mssql_vdb_password) AS \"src_databases.mssql_vdb_password\", " +
            "src_databases.is_local_backup_folder, " +
            "src_databases.oracle_pdb_parameters, " +
            "src_databases.mysql_xtra_backup_parameters, " +
            "src_databases.mysql_rds_parameters, " +
            "src_databases.pg_native_backup_parameters, " +
            "src_databases.vdb_refresh_metadata, " +
            "src_databases.mirror_parameters, " +
            "src_databases.mirror_status, " +
            "gi_agents.id, " +
            "gi_agents.host, " +
            "gi_agents.port, " +
            "gi_agents.protocol, " +
            "gi_agents.os, " +
            "gi_agents.name, " +
            "gi_agents.description, " +
            "gi_agents.mountOpt, " +
            "gi_agents.mirror_status AS \"gi_agents.mirror_status\" " +
            "FROM src_databases JOIN gi_agents ON " +
            "src_databases.gi_agent_id = gi_agents.id ";


    String ADD_NEW_SOURCE_DB =
            "INSERT INTO src_databases (" +
                    "id, " +
                    "gi_agent_id, " +
                    "name, " +
                    "description, " +
                    "version, " +
                    "db_user, " +
                    "db_password, " +
                    "new_db_password, " +
                    "sys_password, " +
                    "backup_login, " +
                    "backup_password, " +
                    "db_port, " +
                    "db_service, " +
                    "os_user, " +
                    "db_sid, " +
                    "db_home_dir, " +
                    "instance_name, " +
                    "backup_path, " +
                    "type, " +
                    "parallel_process_no, " +
                    "refresh_schedule, " +
                    "storage_type, " +
                    "capacity_gb, " +
                    "storage_user, " +
                    "storage_password, " +
                    "iqn, " +
                    "source_db_name, " +
                    "aws_parameters, " +
                    "oracle_rds_parameters, " +
                    "oracle_pitr_parameters, " +
                    "mssql_rds_parameters, " +
                    "mssql_azure_parameters, " +
                    "mssql_vdb_user, " +
                    "mssql_vdb_password, " +
                    "compression, " +
                    "encryption, " +
                    "tns_alias, " +
                    "is_local_backup_folder, " +
                    "is_copy_only_backup, " +
                    "oracle_pdb_parameters, " +
                    "mysql_xtra_backup_parameters, " +
                    "mysql_rds_parameters, " +
                    "db_scan_enabled, " +
                    "pg_native_backup_parameters, " +
                    "vdb_refresh_metadata, " +
                    "mirror_parameters, " +
                    "mirror_status) " +
                    "VALUES (" +
                    ":id, " +
                    ":agentId, " +
                    ":name, " +
                    ":description, " +
                    ":version, " +
                    ":dbUser, " +
                    "ENCRYPTC(:dbPassword), " +
                    "ENCRYPTC(:newDbPassword), " +
                    "ENCRYPTC(:sysPassword), " +
                    ":backupLogin, " +
                    "ENCRYPTC(:backupPassword), " +
                    ":dbPort, " +
                    ":dbService, " +
                    ":osUser, " +
                    ":dbSid, " +
                    ":dbHomeDir, " +
                    ":instanceName, " +
                    ":backupPath, " +
                    ":type, " +
                    ":parallelProcessNo, " +
                    ":refreshSchedule, " +
                    ":storageType, " +
                    ":capacityGB, " +
                    ":storageUser, " +
                    "ENCRYPTC(:storagePassword), " +
                    ":iqn, " +
                    ":sourceDbName, " +
                    ":awsParameters, " +
                    ":oracleRdsParameters, " +
                    ":oraclePitrParameters, " +
                    ":mssqlRdsParameters, " +
                    ":mssqlAzureParameters, " +
                    ":mssqlVdbUser, " +
                    "ENCRYPTC(:mssqlVdbPassword), " +
                    ":compression, " +
                    ":encryptionEnabled, " +
                    ":tnsAlias, " +
                    ":isLocalBackupFolder, " +
                    ":copyOnlyBackup, " +
                    ":oraclePdbParameters, " +
                    ":mysqlXtraBackupParameters, " +
                    ":mysqlRdsParameters, " +
                    ":dbScanEnabled, " +
                    ":pgNativeBackupParameters, " +
                    ":vdbRefreshMetadata, " +
                    ":mirrorParameters, " +
                    ":mirrorStatus)";

    /**
     * Shared SET list with no WHERE clause: anything that uses it must append one, as
     * updateSourceDatabase does, or every row is rewritten. id, oracle_pdb_parameters and
     * created_at are not in the list and keep their stored values. Secrets are passed through
     * ENCRYPTC again on every update, so the bean must carry plain values, as returned by the
     * DECRYPTC reads, not the stored ciphertext.
     */
    String UPDATE_SOURCE_DBS = "UPDATE src_databases " +
            "set " +
            "src_databases.gi_agent_id = :agentId, " +
            "src_databases.name = :name, " +
            "src_databases.description = :description, " +
            "src_databases.version = :version, " +
            "src_databases.db_user = :dbUser, " +
            "src_databases.db_password = ENCRYPTC(:dbPassword), " +
            "src_databases.new_db_password = ENCRYPTC(:newDbPassword), " +
            "src_databases.sys_password = ENCRYPTC(:sysPassword), " +
            "src_databases.backup_login = :backupLogin, " +
            "src_databases.backup_password = ENCRYPTC(:backupPassword), " +
            "src_databases.db_port = :dbPort, " +
            "src_databases.db_service = :dbService, " +
            "src_databases.os_user = :osUser, " +
            "src_databases.db_sid = :dbSid, " +
            "src_databases.db_home_dir = :dbHomeDir, " +
            "src_databases.instance_name = :instanceName, " +
            "src_databases.backup_path = :backupPath, " +
            "src_databases.type = :type, " +
            "src_databases.parallel_process_no = :parallelProcessNo, " +
            "src_databases.refresh_schedule = :refreshSchedule, " +
            "src_databases.storage_type = :storageType, " +
            "src_databases.capacity_gb = :capacityGB, " +
            "src_databases.storage_user = :storageUser, " +
            " src_databases.storage_password = ENCRYPTC(:storagePassword), " +
            "src_databases.iqn = :iqn, " +
            "src_databases.source_db_name = :sourceDbName, " +
            "src_databases.aws_parameters = :awsParameters, " +
            "src_databases.oracle_rds_parameters = :oracleRdsParameters, " +
            "src_databases.oracle_pitr_parameters = :oraclePitrParameters, " +
            "src_databases.mssql_rds_parameters = :mssqlRdsParameters, " +
            "src_databases.mssql_azure_parameters = :mssqlAzureParameters, " +
            "src_databases.mysql_xtra_backup_parameters = :mysqlXtraBackupParameters, " +
            "src_databases.mysql_rds_parameters = :mysqlRdsParameters, " +
            "src_databases.mssql_vdb_user = :mssqlVdbUser, " +
            "src_databases.compression = :compression, " +
            "src_databases.encryption = :encryptionEnabled, " +
            "src_databases.tns_alias = :tnsAlias, " +
            "src_databases.is_copy_only_backup = :copyOnlyBackup, " +
            "src_databases.mssql_vdb_password = ENCRYPTC(:mssqlVdbPassword), " +
            "src_databases.is_local_backup_folder = :isLocalBackupFolder, " +
            "src_databases.db_scan_enabled = :dbScanEnabled, " +
            "src_databases.pg_native_backup_parameters = :pgNativeBackupParameters, " +
            "src_databases.vdb_refresh_metadata = :vdbRefreshMetadata, " +
            "src_databases.mirror_parameters = :mirrorParameters, " +
            "src_databases.mirror_status = :mirrorStatus ";

    /**
     * Row-level AFTER DELETE trigger, so each source removed by deleteSourceDatabase or
     * deleteAllSourceDatabases runs the named Java trigger class once for that row.
     */
    String CREATE_TRIGGER_ON_DELETE_SRC_DATABASES = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_SRC_DATABASES " +
            "AFTER DELETE ON src_databases " +
            "FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnSrcDbDeleteTrigger\"; ";

    /**
     * Registers ENCRYPTC as an SQL function backed by a static Java method, so encryption happens
     * inside the statement itself; the insert and update strings depend on it existing.
     */
    String CREATE_FUNCTION_ENCRYPT = "CREATE ALIAS IF NOT EXISTS ENCRYPTC " +
            "FOR \"com.valnetra.server.services.EncryptionService.encryptDbValueWithBackwardCompatibility\"; ";

    /**
     * DECRYPTC counterpart, called by every read that returns password-like columns.
     */
    String CREATE_FUNCTION_DECRYPT = "CREATE ALIAS IF NOT EXISTS DECRYPTC " +
            "FOR \"com.valnetra.server.services.EncryptionService.decryptDbValueWithBackwardCompatibility\"; ";

    /**
     * Registers TOJSON as an SQL function backed by the named static Java method.
     */
    String CREATE_FUNCTION_JSON_SERIALIZER = "CREATE ALIAS IF NOT EXISTS TOJSON " +
            "FOR \"com.valnetra.server.dao.functions.JsonTransformer.toJsonNode\"; ";

    /**
     * Runs every definition as one script in dependency order: gi_agents before src_databases for
     * the foreign key, the trigger after its table, and the aliases before any statement calls
     * them. Every statement is IF NOT EXISTS, so the call can be repeated on each start.
     */
    @SqlUpdate(CREATE_TABLE_GI_AGENTS + CREATE_TABLE_SRC_DATABASES + CREATE_TRIGGER_ON_DELETE_SRC_DATABASES + CREATE_FUNCTION_ENCRYPT + CREATE_FUNCTION_DECRYPT + CREATE_FUNCTION_JSON_SERIALIZER)
    void createTables();

    /**
     * Host and port must be unique together because of HOST_N_PORT_INDEX_GI. The :agentOs property
     * fills the os column, which GiAgentMapper later parses as JSON into AgentOS.
     */
    @Override
    @SqlUpdate("INSERT INTO gi_agents (id, host, port, protocol, os, name, description, mountOpt, mirror_status) " +
            "VALUES (:id, :host, :port, :protocol, :agentOs, :name, :description, :mountOpt, :mirrorStatus)")
    int addAgent(@BindBean GiAgent agent);

    /**
     * Host and os are absent from the SET list, so they keep their inserted values; only the
     * listed columns change for the row whose id matches. The returned count is 0 when no agent
     * has that id.
     */
    @Override
    @SqlUpdate("UPDATE gi_agents SET " +
            "gi_agents.port = :port, " +
            "gi_agents.protocol = :protocol, " +
            "gi_agents.name = :name, " +
            "gi_agents.description = :description, " +
            "gi_agents.mountOpt = :mountOpt, " +
            "gi_agents.mirror_status = :mirrorStatus " +
            " WHERE gi_agents.id = :id")

    int updateAgent(@BindBean GiAgent agent);

    /**
     * LEFT JOIN, so an agent with no sources still yields one row, with null src_databases
     * columns. The JSON parameter columns such as aws_parameters are not selected;
     * SourceDatabaseMapper catches the missing-column errors, so those fields stay null on sources
     * loaded here.
     */
    @Override
    @SqlQuery("SELECT " +
            "gi_agents.id, " +
            "gi_agents.host, " +
            "gi_agents.port, " +
            "gi_agents.protocol, " +
            "gi_agents.os, " +
            "gi_agents.name, " +
            "gi_agents.description, " +
            "gi_agents.mountOpt, " +
            "gi_agents.mirror_status, " +
            "src_databases.id, " +
            "src_databases.gi_agent_id, " +
            "src_databases.name, " +
            "src_databases.description, " +
            "src_databases.version, " +
            "src_databases.db_user, " +
            "DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", " +
            "DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", " +
            "DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", " +
            "src_databases.backup_login, " +
            "DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", " +
            "src_databases.db_port, " +
            "src_databases.db_service, " +
            "src_databases.os_user, " +
            "src_databases.db_sid, " +
            "src_databases.db_home_dir, " +
            "src_databases.instance_name, " +
            "src_databases.backup_path, " +
            "src_databases.type, " +
            "src_databases.parallel_process_no, " +
            "src_databases.refresh_schedule, " +
            "src_databases.storage_type, " +
            "src_databases.capacity_gb, " +
            "src_databases.storage_user, " +
            "DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", " +
            "src_databases.iqn, " +
            "src_databases.source_db_name, " +
            "src_databases.created_at, " +
            "src_databases.compression, " +
            "src_databases.encryption, " +
            "src_databases.tns_alias, " +
            "src_databases.is_local_backup_folder, " +
            "src_databases.is_copy_only_backup, " +
            "src_databases.db_scan_enabled " +
            "FROM gi_agents LEFT JOIN src_databases ON " +
            "src_databases.gi_agent_id = gi_agents.id")
    @RegisterRowMappers({
            // Both mappers are registered because the reducer builds an agent and, when present, a
            // source from the same joined row.
            @RegisterRowMapper(GiAgentMapper.class),
            @RegisterRowMapper(SourceDatabaseMapper.class)
    })
    @UseRowReducer(AgentDatabaseReducer.class)
    List<GiAgent> getAllAgents();

    /**
     * Agents only, without joining their sources; <idList> expands to one bound parameter per list
     * element.
     */
    @SqlQuery("SELECT " +
            "gi_agents.id, " +
            "gi_agents.host, " +
            "gi_agents.port, " +
            "gi_agents.protocol, " +
            "gi_agents.os, " +
            "gi_agents.name, " +
            "gi_agents.description, " +
            "gi_agents.mountOpt, " +
            "gi_agents.mirror_status " +
            "FROM gi_agents " +
            "WHERE id IN (<idList>)")
    @RegisterRowMapper(GiAgentMapper.class)
    List<GiAgent> getAllAgentsByIds(@BindList("idList") List<String> agentIds);

    /**
     * Same join as getAllAgents restricted to one agent id; the reducer collapses the agent's rows
     * into a single GiAgent holding all of its sources.
     */
    @Override
    @SqlQuery("SELECT " +
            "gi_agents.id, " +
            "gi_agents.host, " +
            "gi_agents.port, " +
            "gi_agents.protocol, " +
            "gi_agents.os, " +
            "gi_agents.name, " +
            "gi_agents.description, " +
            "gi_agents.mountOpt, " +
            "gi_agents.mirror_status, " +
            "src_databases.id, " +
            "src_databases.gi_agent_id, " +
            "src_databases.name, " +
            "src_databases.description, " +
            "src_databases.version, " +
            "src_databases.db_user, " +
            "DECRYPTC(src_databases.db_password) AS \"src_databases.db_password\", " +
            "DECRYPTC(src_databases.new_db_password) AS \"src_databases.new_db_password\", " +
            "DECRYPTC(src_databases.sys_password) AS \"src_databases.sys_password\", " +
            "src_databases.backup_login, " +
            " DECRYPTC(src_databases.backup_password) AS \"src_databases.backup_password\", " +
            "src_databases.db_port, " +
            "src_databases.db_service, " +
            "src_databases.os_user, " +
            "src_databases.db_sid, " +
            "src_databases.db_home_dir, " +
            "src_databases.instance_name, " +
            " src_databases.backup_path, " +
            "src_databases.type, " +
            "src_databases.parallel_process_no, " +
            "src_databases.refresh_schedule, " +
            "src_databases.storage_type, " +
            "src_databases.capacity_gb, " +
            "src_databases.storage_user, " +
            "DECRYPTC(src_databases.storage_password) AS \"src_databases.storage_password\", " +
            "src_databases.iqn, " +
            "src_databases.source_db_name, " +
            "src_databases.compression, " +
            "src_databases.encryption, " +
            "src_databases.tns_alias, " +
            "src_databases.is_copy_only_backup, " +
            "src_databases.created_at, " +
            "src_databases.is_local_backup_folder, " +
            "src_databases.db_scan_enabled " +
            "FROM gi_agents LEFT JOIN src_databases ON " +
            "src_databases.gi_agent_id = gi_agents.id WHERE gi_agents.id = :agentId")
    @RegisterRowMappers({
            @RegisterRowMapper(GiAgentMapper.class),
            @RegisterRowMapper(SourceDatabaseMapper.class)
    })
    @UseRowReducer(AgentDatabaseReducer.class)
    GiAgent getAgent(@Bind("agentId") String agentId);

    /**
     * :id is bound into both DELETE statements of the script, so the agent and its sources are
     * removed together.
     */
    @Override
    @SqlUpdate(DELETE_GI_AGENT)
    int deleteAgent(@Bind("id") String agentId);

    @Override
    @SqlUpdate(DELETE_ALL_GI_AGENTS)
    int deleteAllAgents();

    /**
     * The caller must set the id: the column is the primary key and has no default.
     */
    @SqlUpdate(ADD_NEW_SOURCE_DB)
    int addSourceDatabase(@BindBean SourceDatabase sourceDatabase);

    /**
     * The WHERE clause is appended here; the bean's id selects the row and every other listed
     * property overwrites it, so a bean with a null field clears that column.
     */
    @SqlUpdate(UPDATE_SOURCE_DBS + " WHERE src_databases.id = :id")
    int updateSourceDatabase(@BindBean SourceDatabase sourceDatabase);

    /**
     * Touches only the mirror status, so secrets are not read or re-encrypted as they would be
     * through updateSourceDatabase.
     */
    @SqlUpdate("UPDATE src_databases SET mirror_status = :mirrorStatus WHERE id = :id")
    int updateSourceDatabaseMirrorStatus(@Bind("id") String id, @Bind("mirrorStatus") String mirrorStatus);

    /**
     * Clears every mirror status at once; the IS NOT NULL filter limits the returned count to rows
     * that actually held a value.
     */
    @SqlUpdate("UPDATE src_databases SET mirror_status = NULL WHERE mirror_status IS NOT NULL")
    int resetAllSourceDatabaseMirrorStatuses();

    /**
     * The agent row is kept; the delete trigger runs for the removed source.
     */
    @SqlUpdate("DELETE FROM src_databases WHERE id = :id")
    int deleteSourceDatabase(@Bind("id") String id);

    /**
     * Empties src_databases only, firing the delete trigger once per row; agents remain.
     */
    @SqlUpdate("DELETE FROM src_databases")
    int deleteAllSourceDatabases();

    /**
     * Each returned source gets its agent from the joined columns, but that agent's own source
     * list is not filled.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES)
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getAllSourceDatabases();

    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.id = :sourceDatabaseId")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabase(@Bind("sourceDatabaseId") String sourceDatabaseId);

    /**
     * <idList> expands to one bound parameter per id.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.id IN (<idList>)")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesByIds(@BindList("idList") List<String> sourceDatabaseIds);

    /**
     * gi_agent_id is left unqualified; gi_agents has no column of that name, so it resolves to the
     * source column.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agent_id = :agentId")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesByAgent(@Bind("agentId") String agentId);

    /**
     * src_databases.name has no unique constraint, so several rows may match, while the method
     * returns a single SourceDatabase.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE src_databases.name = :name")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByName(@Bind("name") String name);

    /**
     * Host comes from the agent, while port and service come from the source, so a source is
     * identified by the address of the agent it is attached to.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.db_service = :db_service")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortService(@Bind("host") String host, @Bind("port") int port,
                                                      @Bind("db_service") String service);

    /**
     * Without the service, several sources on the same host and port can match, while only one
     * SourceDatabase is returned.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPort(@Bind("host") String host, @Bind("port") int port);

    /**
     * Like getSourceDatabaseByHostPortService, but matching db_sid instead of db_service.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.db_sid = :db_sid")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortOrasid(@Bind("host") String host, @Bind("port") int port,
                                                     @Bind("db_sid") String dbSid);

    /**
     * Requires both instance_name and db_sid to match, in addition to host and port.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + "WHERE gi_agents.host = :host AND src_databases.db_port = :port AND src_databases.instance_name = :instance_name AND src_databases.db_sid = :db_sid")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(@Bind("host") String host, @Bind("port") int port, @Bind("instance_name") String instanceName,
                                                     @Bind("db_sid") String dbSid);

    /**
     * The IS NOT NULL test on storage_password applies to the stored encrypted value, before
     * DECRYPTC.
     */
    @SqlQuery(SELECT_FROM_SRC_DATABASES + " WHERE src_databases.storage_type = 'ISCSI' AND src_databases.storage_user IS NOT NULL AND src_databases.storage_password IS NOT NULL ")
    @RegisterRowMapper(SourceDatabaseMapper.class)
    List<SourceDatabase> getSourceDatabasesWithIscsiStorageSecurity();

    /**
     * One row per source granted to the role, and per GI volume under it (vol.TYPE starting with
     * GI and vol.PARENT_ID equal to the source id). gi_access is TRUE when that volume is also
     * granted to the same role. Example: a granted source with one GI volume not granted to the
     * role gives gi_access FALSE; with no GI volume, the LEFT JOIN gives gi_name null and a count
     * of 0, so FALSE.
     */
    @SqlQuery("SELECT DISTINCT src.id id," +
                    " src.name name," +
                    " src.description description," +
                    " vol.name gi_name," +
                    " CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID AND role_v.ROLE_ID = :roleId AND volume.id = vol.id) > 0 THEN TRUE ELSE FALSE END AS gi_access" +
                    " FROM SRC_DATABASES src" +
                    " INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID" +
                    " LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%'" +
                    " WHERE role_src.ROLE_ID = :roleId")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetailsByRoleId(@Bind("roleId") String roleId);

    /**
     * Same listing reached through ROLES_USERS: a source is included if any of the user's roles
     * grants it, and DISTINCT collapses duplicates when several of the user's roles grant the same
     * source. gi_access is TRUE when any role held by this user grants the volume.
     */
    @SqlQuery("SELECT DISTINCT src.id id," +
                    " src.name name," +
                    " src.description description," +
                    " vol.name gi_name," +
                    " CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID AND role_u.USER_ID = :userId WHERE volume.id = vol.id) > 0 THEN TRUE ELSE FALSE END AS gi_access" +
                    " FROM SRC_DATABASES src" +
                    " INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID" +
                    " INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID" +
                    " LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%'" +
                    " WHERE role_user.USER_ID = :userId")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetailsByUserId(@Bind("userId") String userId);

    /**
     * No filter: every source granted to a role that has at least one user. gi_access is TRUE when
     * the volume is granted to any role that has any user.
     */
    @SqlQuery("SELECT DISTINCT src.id id," +
                    " src.name name," +
                    " src.description description," +
                    " vol.name gi_name," +
                    " CASE WHEN (SELECT count(volume.id) FROM VOLUMES volume INNER JOIN ROLES_VOLUMES role_v ON volume.id = role_v.VOLUME_ID INNER JOIN ROLES_USERS role_u ON role_u.ROLE_ID = role_v.ROLE_ID WHERE volume.id = vol.id) > 0 THEN TRUE ELSE FALSE END AS gi_access" +
                    " FROM SRC_DATABASES src" +
                    " INNER JOIN ROLES_SRCDBS role_src ON src.ID = role_src.SRC_DB_ID" +
                    " INNER JOIN ROLES_USERS role_user ON role_user.ROLE_ID = role_src.ROLE_ID" +
                    " LEFT JOIN VOLUMES vol ON vol.PARENT_ID = src.ID AND vol.TYPE LIKE 'GI%'")
    @RegisterRowMapper(SourceDetails4RoleMapper.class)
    List<SourceDetails4Role> getSourceDetails();

    /**
     * mirror_status is not selected; GiAgentMapper catches the resulting SQLException, so agents
     * from this query have no mirror status set and no sources.
     */
    @SqlQuery("SELECT " +
            "gi_agents.id, " +
            "gi_agents.host, " +
            "gi_agents.port, " +
            "gi_agents.protocol, " +
            "gi_agents.os, " +
            "gi_agents.name, " +
            "gi_agents.description, " +
            "gi_agents.mountOpt " +
            "FROM GI_AGENTS gi_agents " +
            "WHERE gi_agents.host = :host")
    @RegisterRowMapper(GiAgentMapper.class)
    List<GiAgent> getGiAgentsByHost(@Bind("host") String host);

    /**
     * Folds joined agent/source rows into agents. LinkedHashMapRowReducer keeps one map entry per
     * key in first-seen order and returns the map's values. Example: rows (A,s1), (A,s2), (B,no
     * source) yield A with s1 and s2 added, and B with none added.
     */
    class AgentDatabaseReducer implements LinkedHashMapRowReducer<String, GiAgent> {
        @Override
        public void accumulate(Map<String, GiAgent> map, RowView rowView) {
            // The agent is mapped only on the first row for its key; later rows of the same agent
            // reuse that object, so only its sources accumulate.
            GiAgent giAgent = map.computeIfAbsent(rowView.getColumn("id", String.class), id -> rowView.getRow(GiAgent.class));
            // A null source id marks the LEFT JOIN row of an agent with no sources; skipping it
            // prevents an empty SourceDatabase from being added.
            if(null != rowView.getColumn("src_databases.id", String.class)) {
                SourceDatabase sourceDB = rowView.getRow(SourceDatabase.class);
                // Replaces the agent that SourceDatabaseMapper built from the same row with the
                // shared instance, so every source of one agent points to one object, and that
                // object's list holds them.
                sourceDB.setAgent(giAgent);
                giAgent.getSourceDatabases().add(sourceDB);
            }
        }
    }

    /**
     * Maps an agent row read by unqualified column labels, used by the agent queries and
     * getGiAgentsByHost.
     */
    class GiAgentMapper implements RowMapper<GiAgent> {
        private static final Logger logger = LoggerFactory.getLogger(GiAgentMapper.class);
        @Override
        public GiAgent map(ResultSet rs, StatementContext ctx) throws SQLException {
            // An os value that cannot be parsed as JSON fails the row with an SQLException rather
            // than yielding a null agent, which the reducer and the agent lists cannot hold.
            GiAgent giAgent;
            try {
                // The os column is parsed into AgentOS with a new ObjectMapper rather than
                // ServerApp's shared one; AgentProperties starts empty and the sixth argument is
                // an empty string.
                giAgent = new GiAgent(rs.getString("id"),
                        rs.getString("host"),
                        rs.getInt("port"),
                        rs.getString("protocol"),
                        new ObjectMapper().readValue(rs.getString("os"), AgentOS.class),
                        "",
                        rs.getString("name"),
                        rs.getString("description"),
                        rs.getString("mountOpt"),
                        new AgentProperties());
            } catch (JsonProcessingException e) {
                logger.error(e.getMessage());
                throw new SQLException(e.getMessage(), e);
            }
            try {
                // Read separately because getGiAgentsByHost does not select mirror_status; the
                // catch turns the missing column into a debug log instead of failing the
                // query.
                giAgent.setMirrorStatus(rs.getString("mirror_status"));
            }
            catch (SQLException e) {
                logger.debug("Column mirror_status doesn't exist in gi_agents result set");
            }
            return giAgent;
        }
    }

    /**
     * Builds a SourceDatabase from table-qualified labels, then attaches its agent and the
     * optional JSON parameter objects. Columns that some queries omit are read through
     * getOrDefault or deserializeJsonValue, which swallow the missing-column error; columns read
     * directly through rs must be present in every query that uses this mapper.
     */
    class SourceDatabaseMapper implements RowMapper<SourceDatabase> {
        private static final Logger logger = LoggerFactory.getLogger(SourceDatabaseMapper.class);
        @Override
        public SourceDatabase map(ResultSet rs, StatementContext ctx) throws SQLException {
            // is_local_backup_folder is read with getObject and a Boolean cast, so SQL NULL stays
            // null, whereas getBoolean turns NULL into false for compression, encryption,
            // db_scan_enabled and is_copy_only_backup. compression is a TINYINT read as a boolean,
            // so 0 reads as false.
            SourceDatabase sourceDatabase = new SourceDatabase(
                    rs.getString("src_databases.id"),
                    rs.getString("src_databases.gi_agent_id"),
                    rs.getString("src_databases.name"),
                    rs.getString("src_databases.description"),
                    rs.getString("src_databases.version"),
                    rs.getString("src_databases.db_user"),
                    rs.getString("src_databases.db_password"),
                    rs.getString("src_databases.new_db_password"),
                    rs.getString("src_databases.sys_password"),
                    rs.getString("src_databases.backup_login"),
                    rs.getString("src_databases.backup_password"),
                    rs.getInt("src_databases.db_port"),
                    rs.getString("src_databases.db_service"),
                    rs.getString("src_databases.os_user"),
                    rs.getString("src_databases.db_sid"),
                    rs.getString("src_databases.db_home_dir"),
                    rs.getString("src_databases.instance_name"),
                    rs.getString("src_databases.backup_path"),
                    (Boolean)rs.getObject("src_databases.is_local_backup_folder"),
                    rs.getString("src_databases.type"),
                    rs.getInt("src_databases.parallel_process_no"),
                    rs.getBoolean("src_databases.compression"),
                    rs.getBoolean("src_databases.encryption"),
                    rs.getBoolean("src_databases.db_scan_enabled"),
                    rs.getString("src_databases.tns_alias"),
                    rs.getBoolean("src_databases.is_copy_only_backup")
            );
            sourceDatabase.setCreatedAt(rs.getTimestamp("src_databases.created_at"));
            sourceDatabase.setStorageType(rs.getString("src_databases.storage_type"));
            // getInt turns a NULL capacity_gb into 0.
            sourceDatabase.setCapacityGB(rs.getInt("src_databases.capacity_gb"));
            sourceDatabase.setStorageUser(rs.getString("src_databases.storage_user"));
            sourceDatabase.setStoragePassword(rs.getString("src_databases.storage_password"));
            sourceDatabase.setIqn(rs.getString("src_databases.iqn"));
            sourceDatabase.setSourceDbName(rs.getString("src_databases.source_db_name"));

            String refreshScheduleData = rs.getString("src_databases.refresh_schedule");
            // When Utils.isEmpty reports the value empty, the schedule stays unset.
            if (!Utils.isEmpty(refreshScheduleData)) {
                ObjectMapper mapper = ServerApp.getObjectMapper();
                try {
                    // The column holds a JSON string whose text is itself JSON: the first readTree
                    // yields a text node, asText unwraps it, and the second readTree parses the
                    // real document. Example: the stored string "{\"a\":1}" becomes the object
                    // {"a":1}.
                    JsonNode jsonRefreshScheduleData = mapper.readTree(mapper.readTree(refreshScheduleData).asText());
                    // The cast expects an object; an array or scalar throws ClassCastException,
                    // which the catch below logs, leaving the schedule unset.
                    sourceDatabase.setRefreshSchedule((ObjectNode)jsonRefreshScheduleData);
                }
                catch (Exception e) {
                    // Any parse failure is logged and mapping continues, so one bad schedule does
                    // not fail the whole query.
                    logger.error(e.getMessage());
                }
            }
            // The agent is rebuilt from the gi_agents.* labels in the same way as GiAgentMapper;
            // if the os JSON cannot be parsed, the source keeps a null agent.
            GiAgent giAgent = null;
            try {
                giAgent = new GiAgent(rs.getString("gi_agents.id"),
                        rs.getString("gi_agents.host"),
                        rs.getInt("gi_agents.port"),
                        rs.getString("gi_agents.protocol"),
                        new ObjectMapper().readValue(rs.getString("gi_agents.os"), AgentOS.class),
                        "",
                        rs.getString("gi_agents.name"),
                        rs.getString("gi_agents.description"),
                        rs.getString("gi_agents.mountOpt"),
                        new AgentProperties());
            } catch (JsonProcessingException e) {
                logger.error(e.getMessage());
            }
            if (giAgent != null) {
                try {
                    // SELECT_FROM_SRC_DATABASES aliases this label explicitly; the catch lets
                    // other queries that use this mapper still map their rows.
                    giAgent.setMirrorStatus(rs.getString("gi_agents.mirror_status"));
                } catch (SQLException e) {
                    logger.debug("Column gi_agents.mirror_status doesn't exist in result set");
                }
            }

            // For agent queries, AgentDatabaseReducer later replaces this agent with its shared
            // instance.
            sourceDatabase.setAgent(giAgent);

            // Secrets nested inside the JSON parameter columns are not covered by DECRYPTC, so
            // after deserialization each one is decrypted here in Java through Cipher, field by
            // field.
            AWSParameters awsParameters = deserializeJsonValue(rs, AWSParameters.class, "src_databases.aws_parameters");
            if(awsParameters != null) {
                awsParameters.setCredentialsAccessKeyId(Cipher.decrypt(awsParameters.getCredentialsAccessKeyId()));
                awsParameters.setCredentialsSecretAccessKey(Cipher.decrypt(awsParameters.getCredentialsSecretAccessKey()));
            }
            sourceDatabase.setAwsParameters(awsParameters);

            OracleRdsParameters oracleRdsParameters = deserializeJsonValue(rs, OracleRdsParameters.class, "src_databases.oracle_rds_parameters");
            if(oracleRdsParameters != null) {
                 oracleRdsParameters.setPassword(Cipher.decrypt(oracleRdsParameters.getPassword()));
            }
            sourceDatabase.setOracleRdsParameters(oracleRdsParameters);

            // Unlike its neighbours, this object is set only when present, and none of its fields
            // is decrypted.
            OraclePitrParameters oraclePitrParameters = deserializeJsonValue(rs, OraclePitrParameters.class, "src_databases.oracle_pitr_parameters");
            if(oraclePitrParameters != null) {
                sourceDatabase.setOraclePitrParameters(oraclePitrParameters);
            }

            MssqlRdsParameters mssqlRdsParameters = deserializeJsonValue(rs, MssqlRdsParameters.class, "src_databases.mssql_rds_parameters");
            if(mssqlRdsParameters != null) {
                mssqlRdsParameters.setPassword(Cipher.decrypt(mssqlRdsParameters.getPassword()));
            }
            sourceDatabase.setMssqlRdsParameters(mssqlRdsParameters);

            MssqlAzureParameters mssqlAzureParameters = deserializeJsonValue(rs, MssqlAzureParameters.class, "src_databases.mssql_azure_parameters");
            if(mssqlAzureParameters != null) {
                mssqlAzureParameters.setSasToken(Cipher.decrypt(mssqlAzureParameters.getSasToken()));
            }
            sourceDatabase.setMssqlAzureParameters(mssqlAzureParameters);

            // Both columns may be absent from the result set and then read as null; the password
            // arrives already decrypted through its DECRYPTC alias.
            sourceDatabase.setMssqlVdbUser(getOrDefault("src_databases.mssql_vdb_user", rs, null));
            sourceDatabase.setMssqlVdbPassword(getOrDefault("src_databases.mssql_vdb_password", rs, null));

            // The PDB list uses the same double encoding as the other JSON columns but targets a
            // generic List, so the tree is serialized again and read with a TypeReference that
            // keeps OraclePdb as the element type.
            try {
                String pdbValues = rs.getString("src_databases.oracle_pdb_parameters");
                if (!Utils.isEmpty(pdbValues)) {
                    try {
                        ObjectMapper mapper = ServerApp.getObjectMapper();
                        JsonNode arrayNode = mapper.readTree(mapper.readTree(pdbValues).asText());
                        List<OraclePdb> deserializedPdbList = mapper.readValue(arrayNode.toString(), new TypeReference<List<OraclePdb>>(){});
                        sourceDatabase.setOraclePdbParameters(deserializedPdbList);
                    }
                    catch(Exception e) {
                        logger.error("Could not deserialize json array for property for column src_databases.oracle_pdb_parameters", e);
                    }
                }
            }
            catch (SQLException e) {
                // This catch handles a column missing from the result set; the inner catch handles
                // bad JSON. Both leave the PDB list unset.
                logger.debug("Column oracle_pdb_parameters doesn't exist");
            }
            catch (Exception e) {
                logger.error("Could not deserialize json property value due to exception", e);
            }

            MysqlXtraBackupParameters mysqlXtraBackupParameters = deserializeJsonValue(rs, MysqlXtraBackupParameters.class, "src_databases.mysql_xtra_backup_parameters");
            if(mysqlXtraBackupParameters != null) {
                // Both the source password and the VDB password inside the XtraBackup parameters
                // are stored encrypted within the JSON.
                mysqlXtraBackupParameters.setPassword(Cipher.decrypt(mysqlXtraBackupParameters.getPassword()));
                mysqlXtraBackupParameters.setVdbPassword(Cipher.decrypt(mysqlXtraBackupParameters.getVdbPassword()));
            }
            sourceDatabase.setMysqlXtraBackupParameters(mysqlXtraBackupParameters);

            // The RDS parameters carry up to four encrypted passwords: the database and VDB
            // passwords, plus one each for the optional master and replica connectivity
            // parameters, which are decrypted only when present.
            MysqlRdsParameters mysqlRdsParameters = deserializeJsonValue(rs, MysqlRdsParameters.class, "src_databases.mysql_rds_parameters");
            if(mysqlRdsParameters != null) {
                mysqlRdsParameters.setDbPassword(Cipher.decrypt(mysqlRdsParameters.getDbPassword()));
                mysqlRdsParameters.setVdbPassword(Cipher.decrypt(mysqlRdsParameters.getVdbPassword()));
                MysqlRdsConnectivityParameters masterConnectivityParameters = mysqlRdsParameters.getMasterConnectivityParameters();
                if (masterConnectivityParameters != null) {
                    masterConnectivityParameters.setDbPassword(Cipher.decrypt(masterConnectivityParameters.getDbPassword()));
                }
                MysqlRdsConnectivityParameters replicaConnectivityParameters = mysqlRdsParameters.getReplicaConnectivityParameters();
                if (replicaConnectivityParameters != null) {
                    replicaConnectivityParameters.setDbPassword(Cipher.decrypt(replicaConnectivityParameters.getDbPassword()));
                }
            }
            sourceDatabase.setMysqlRdsParameters(mysqlRdsParameters);

            PgNativeBackupParameters pgNativeBackupParameters = deserializeJsonValue(rs, PgNativeBackupParameters.class, "src_databases.pg_native_backup_parameters");
            if(pgNativeBackupParameters != null) {
                // Decrypts the password of the source parameters and the VDB password of the
                // staging parameters.
                pgNativeBackupParameters.getSourceDbParameters().setDbPassword(Cipher.decrypt(pgNativeBackupParameters.getSourceDbParameters().getDbPassword()));
                pgNativeBackupParameters.getStagingDbParameters().setVdbPassword(Cipher.decrypt(pgNativeBackupParameters.getStagingDbParameters().getVdbPassword()));
            }
            sourceDatabase.setPgNativeBackupParameters(pgNativeBackupParameters);

            // Contains no secrets, so it is stored and returned without decryption.
            VdbRefreshMetadata vdbRefreshMetadata = deserializeJsonValue(rs, VdbRefreshMetadata.class, "src_databases.vdb_refresh_metadata");
            sourceDatabase.setVdbRefreshMetadata(vdbRefreshMetadata);

            MirrorParameters mirrorParams = deserializeJsonValue(rs, MirrorParameters.class, "src_databases.mirror_parameters");
            sourceDatabase.setMirrorParameters(mirrorParams);

            // Null when the column is absent from the result set, as in the agent queries.
            sourceDatabase.setMirrorStatus(getOrDefault("src_databases.mirror_status", rs, null));

            return sourceDatabase;
        }

        /**
         * Any exception, not only SQLException for an absent label, yields the default; every
         * caller here passes null.
         */
        private String getOrDefault(String columnName, ResultSet rs, String defaultValue) {
            try {
                return rs.getString(columnName);
            } catch (Exception e) {
                logger.debug("Column {} doesn't exist", columnName);
                return defaultValue;
            }
        }

        /**
         * Shared parse path for the JSON parameter columns. It returns null for an absent column,
         * an empty value or unparseable JSON, so callers need only a null check. Absent columns
         * are logged at debug level because the agent queries omit them routinely; other failures
         * are logged as errors.
         */
        private <T>T deserializeJsonValue(ResultSet rs, Class<T> clazz, String propertyName) {
            try {
                String value = rs.getString(propertyName);
                if (Utils.isEmpty(value)) {
                    return null;
                }
                ObjectMapper mapper = ServerApp.getObjectMapper();
                // the JSON column holds the serialized object as a JSON string, so it is unwrapped first
                JsonNode node = mapper.readTree(mapper.readTree(value).asText());
                // treeToValue binds the unwrapped tree onto the requested class.
                return mapper.treeToValue(node, clazz);
            } catch (SQLException e) {
                logger.debug("Column {} doesn't exist", propertyName);
            } catch (Exception e) {
                logger.error("Could not deserialize json property value due to exception", e);
            }
            return null;
        }
    }

    /**
     * Maps rows of the three role and user listings by their column aliases; getBoolean reads
     * gi_access, and gi_name is null when no GI volume matched.
     */
    class SourceDetails4RoleMapper implements RowMapper<SourceDetails4Role> {
        private static final Logger logger = LoggerFactory.getLogger(SourceDetails4RoleMapper.class);
        @Override
        public SourceDetails4Role map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new SourceDetails4Role(rs.getString("id"),
                    rs.getString("name"),
                    rs.getString("description"),
                    rs.getString("gi_name"),
                    rs.getBoolean("gi_access"));
        }
    }
}
