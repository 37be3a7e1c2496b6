/*
 * Jdbi SQL-object interface that stores and reads volumes, their snapshots, VDB records,
 * per-volume advanced parameters and VDB masking info. SQL text is kept in string constants and
 * assembled inside the annotations. Jdbi generates the implementation: it binds named parameters
 * from bean getters (@BindBean) or from arguments (@Bind, @BindList), and builds results with the
 * nested RowMapper classes. createTables must have run before any other method. Each mapper reads
 * columns by the labels or positions its queries select, so a SELECT list and its mapper must be
 * changed together.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.enums.VdbStatus;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.valnetra.server.model.representation.response.VdbWithStatusResponse;
import com.valnetra.server.utils.DBUtils;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface VolumeDao {
    /**
     * Schema for volumes. db_size, startActivationTime and endActivationTime are NOT NULL with -1
     * as the default. created_at gets a nanosecond-precision default timestamp when the insert
     * does not supply one. IF NOT EXISTS means an existing table keeps its old shape, so columns
     * added here do not reach a table that already exists.
     */
    String CREATE_TABLE_VOLUMES =
            "CREATE TABLE IF NOT EXISTS volumes (" +
                    "id                 VARCHAR(50) PRIMARY KEY NOT NULL, " +
                    "type               VARCHAR(50) NOT NULL, " +
                    "name               VARCHAR(50) NOT NULL, " +
                    "description        VARCHAR(255), " +
                    "parent_id          VARCHAR(50), " +
                    "created_at         TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
                    "updated_at         TIMESTAMP, " +
                    "source_path        VARCHAR(255), " +
                    "target_path        VARCHAR(255), " +
                    "snapshot_interval  SMALLINT, " +
                    "snapshot_schedule  JSON, " +
                    "is_failed          BOOLEAN DEFAULT FALSE, " +
                    "last_db_sid        VARCHAR(116), " +
                    "last_instance_name VARCHAR(116), " +
                    "last_db_home       VARCHAR(50)," +
                    "last_db_port       INT, " +
                    "notification_msg   VARCHAR(255), " +
                    "iqn                VARCHAR(255), " +
                    "is_masked          BOOLEAN DEFAULT FALSE, " +
                    "encryption         BOOLEAN DEFAULT FALSE, " +
                    "db_size            BIGINT NOT NULL DEFAULT -1, " +
                    "startActivationTime       BIGINT NOT NULL DEFAULT -1, " +
                    "endActivationTime         BIGINT NOT NULL DEFAULT -1, " +
                    "db_size_error_desc VARCHAR(3000), " +
                    "db_scan_enabled         BOOLEAN " +
                    "); ";
    /**
     * Every column VolumeMapper reads must appear in this list. The constant ends in a space after
     * "FROM volumes", so callers can append WHERE or JOIN text directly. getVolumesBySrcPaths,
     * getVolumesByIds and getVolumesByRoleId add no leading space and depend on that trailing
     * space.
     */
    String SELECT_FROM_VOLUMES =
            "SELECT " +
                    "volumes.id, " +
                    "volumes.type, " +
                    "volumes.name, " +
                    "volumes.description, " +
                    "volumes.parent_id, " +
                    "volumes.created_at, " +
                    "volumes.updated_at, " +
                    "volumes.source_path, " +
                    "volumes.target_path, " +
                    "volumes.snapshot_interval, " +
                    "volumes.encryption, " +
                    "volumes.is_failed, " +
                    "volumes.snapshot_schedule, " +
                    "volumes.last_db_sid, " +
                    "volumes.last_instance_name, " +
                    "volumes.last_db_home, " +
                    "volumes.last_db_port, " +
                    "volumes.notification_msg, " +
                    "volumes.iqn, " +
                    "volumes.is_masked, " +
                    " volumes.db_size, " +
                    "volumes.db_size_error_desc, " +
                    "volumes.startActivationTime, " +
                    "volumes.endActivationTime, " +
                    "volumes.db_scan_enabled " +
                    "FROM volumes ";
    /**
     * Only positive db_size values are summed, so rows still at the -1 default and rows marked -2
     * add nothing. Example: GI volumes sized 100, -1 and 50 give 150. The inner join keeps a
     * volume only if its parent_id is a SRC_DATABASES id whose MIRROR_STATUS is NULL or empty.
     */
    String TOTAL_GI_DB_SIZES =
            "SELECT SUM(v.db_size) AS total_db_size " +
                    "FROM volumes v " +
                    "         INNER JOIN SRC_DATABASES src_db ON v.PARENT_ID = src_db.ID " +
                    " where v.db_size > 0 " +
                    "  and v.type in ('GI_LIVE', 'GI_RMAN', 'GI_RMAN_STANDBY', 'GI_RAC', 'RDS_ORA_GI_RMAN', 'RDS_MSSQL_GI_BACKUP', 'MSSQL_GI_NATIVE_BACKUP', 'MYSQL_GI_XTRA_BACKUP') " +
                    "  and (src_db.MIRROR_STATUS is NULL OR src_db.MIRROR_STATUS = '')";
    /**
     * Selects names of GI-typed volumes whose db_size is exactly -2. There is no trailing space,
     * so findForbiddenGiVolume appends its own leading space before AND.
     */
    String FIND_FORBIDDEN_GI_VOLUMES =
            "SELECT v.name as gi_name " +
                    " FROM volumes v " +
                    " where v.db_size = -2 " +
                    " and v.type in ('GI_LIVE', 'GI_RMAN', 'GI_RMAN_STANDBY','GI_RAC', 'RDS_ORA_GI_RMAN', 'RDS_MSSQL_GI_BACKUP', 'MSSQL_GI_NATIVE_BACKUP', 'MYSQL_GI_XTRA_BACKUP') ";
    /**
     * db_size is written as the literal -1, whatever the bean holds. last_db_*, notification_msg
     * and db_size_error_desc are not listed, so a new row has NULL there until updateVolume or
     * updateVolumeWithDbSize sets them. Bean properties map by name: failed to is_failed,
     * refreshSchedule to snapshot_schedule, masked to is_masked, encryptionEnabled to encryption.
     */
    String INSERT_INTO_VOLUMES =
            "INSERT INTO volumes (id, type, name, description, parent_id, created_at, updated_at, source_path, " +
                    "target_path, snapshot_interval, is_failed, snapshot_schedule, iqn, is_masked, db_size, startActivationTime, endActivationTime, encryption, db_scan_enabled) " +
                    "VALUES (:id, :type, :name, :description, :parentId, :createdAt, :updatedAt, " +
                    ":sourcePath, :targetPath, :snapshotInterval, :failed, :refreshSchedule, :iqn, :masked, -1, :startActivationTime, :endActivationTime, :encryptionEnabled, :dbScanEnabled)";
    /**
     * type, parent_id, source_path, target_path, created_at and db_size are left untouched here.
     * type and db_size change only through updateVolumeType and updateVolumeWithDbSize. There is
     * no WHERE clause, so the caller must append one or every row is rewritten.
     */
    String UPDATE_VOLUMES =
            "UPDATE volumes SET " +
                    "volumes.name = :name, " +
                    "volumes.description = :description, " +
                    "volumes.snapshot_interval = :snapshotInterval, " +
                    "volumes.updated_at = :updatedAt, " +
                    "volumes.is_failed = :failed, " +
                    "volumes.snapshot_schedule = :refreshSchedule, " +
                    "volumes.last_db_sid = :lastDbSid, " +
                    "volumes.last_instance_name = :lastInstanceName, " +
                    "volumes.last_db_home = :lastDbHome, " +
                    "volumes.last_db_port = :lastDbPort," +
                    "volumes.notification_msg = :notificationMsg, " +
                    "volumes.iqn = :iqn, " +
                    "volumes.is_masked = :masked , " +
                    "volumes.startActivationTime = :startActivationTime , " +
                    "volumes.endActivationTime = :endActivationTime , " +
                    "volumes.encryption = :encryptionEnabled, " +
                    "volumes.db_scan_enabled = :dbScanEnabled ";
    String UPDATE_VOLUME_WITH_DB_SIZE =
            "UPDATE volumes SET " +
                    "volumes.db_size = :db_size, " +
                    "volumes.db_size_error_desc = :db_size_error_desc ";
    /**
     * Writes to the snapshots table, not volumes, and is used by updateSnapshotWithDbScanResults.
     */
    String UPDATE_SNAPSHOT_WITH_DB_SCAN_RESULTS =
            "UPDATE snapshots SET " +
                    "snapshots.db_scan_status = :db_scan_status, " +
                    "snapshots.db_scan_error_desc = :db_scan_error_desc ";
    /**
     * Changes only is_masked. The other columns stay as stored, unlike updateVolume, which
     * rewrites them all from the bean.
     */
    String UPDATE_VOLUMES_IS_MASKED_ONLY =
            "UPDATE volumes SET " +
                    "volumes.is_masked = :isMasked ";
    /**
     * Changes only is_failed, leaving the other volume columns as stored.
     */
    String UPDATE_VOLUMES_IS_FAILED_ONLY =
            "UPDATE volumes SET " +
                    "volumes.is_failed = :isFailed ";
    String UPDATE_VOLUME_NOTIFICATION =
            "UPDATE volumes SET " +
                    "volumes.notification_msg = :notificationMsg ";
    /**
     * With no WHERE clause this deletes every row. The row-level delete trigger on volumes fires
     * once for each deleted row.
     */
    String DELETE_FROM_VOLUMES = "DELETE FROM volumes ";
    /**
     * parent_id is NOT NULL, so every snapshot belongs to a parent row. created_at and
     * created_at_db_timestamp each get their own default when the insert leaves them out.
     * mirror_status is cleared in bulk by resetAllSnapshotMirrorStatuses.
     */
    String CREATE_TABLE_SNAPSHOTS =
            "CREATE TABLE IF NOT EXISTS snapshots (" +
                    "id                         VARCHAR(50) PRIMARY KEY NOT NULL, " +
                    "parent_id                  VARCHAR(50) NOT NULL, " +
                    "source_path                VARCHAR(255) NOT NULL, " +
                    "name                       VARCHAR(50), " +
                    "description                VARCHAR(255), " +
                    "created_at                 TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
                    "is_masked                  BOOLEAN DEFAULT FALSE, " +
                    "created_at_db_timestamp    TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
                    "db_scan_status             VARCHAR(50), " +
                    " db_scan_error_desc        VARCHAR(3000), " +
                    "mirror_status           VARCHAR(50)" +
                    "); ";
    String INSERT_INTO_SNAPSHOTS =
            "INSERT INTO snapshots (id, parent_id, name, description, created_at, source_path, is_masked, created_at_db_timestamp, db_scan_status, db_scan_error_desc, mirror_status) " +
                    "VALUES (:id, :parentId, :name, :description, :createdAt, :sourcePath, :masked, :createdAtDbTimestamp, :dbScanStatus, :dbScanErrorDescription, :mirrorStatus)";
    String SELECT_FROM_SNAPSHOTS =
            "SELECT " +
                    "snapshots.id, " +
                    "snapshots.parent_id, " +
                    "snapshots.name, " +
                    "snapshots.description, " +
                    "snapshots.created_at, " +
                    "snapshots.source_path, " +
                    "snapshots.is_masked, " +
                    "snapshots.created_at_db_timestamp, " +
                    "snapshots.db_scan_status, " +
                    "snapshots.db_scan_error_desc, " +
                    "snapshots.mirror_status " +
                    "FROM snapshots ";
    String DELETE_FROM_SNAPSHOTS = "DELETE FROM snapshots ";
    /**
     * volume_id is nullable, and nothing in the schema stops two vdbs rows from pointing at the
     * same volume. dst_path_suffix holds at most 23 characters.
     */
    String CREATE_TABLE_VDBS =
            "CREATE TABLE IF NOT EXISTS vdbs (" +
                    "id               VARCHAR(50) PRIMARY KEY NOT NULL, " +
                    "volume_id        VARCHAR(50), " +
                    "name             VARCHAR(50) NOT NULL, " +
                    "description      VARCHAR(255), " +
                    "created_at       TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
                    "dst_ora_home_id  VARCHAR(10), " +
                    "ora_sid          VARCHAR(116), " +
                    "instance_name    VARCHAR(116), " +
                    "db_port          INT, " +
                    "dst_path_suffix  VARCHAR(23), " +
                    "pitr_time        VARCHAR(50)" +
                    "); ";
    String SELECT_FROM_VDBS =
            "SELECT " +
                    "vdbs.id, " +
                    "vdbs.volume_id, " +
                    "vdbs.name, " +
                    "vdbs.description, " +
                    "vdbs.created_at, " +
                    "vdbs.dst_ora_home_id, " +
                    "vdbs.ora_sid, " +
                    "vdbs.instance_name, " +
                    "vdbs.db_port, " +
                    "vdbs.dst_path_suffix, " +
                    "vdbs.pitr_time " +
                    "FROM vdbs ";
    /**
     * pitr_time is written only here; UPDATE_VDBS never changes it. Bean getters map to columns:
     * dstDbHomeId to dst_ora_home_id, dbSid to ora_sid.
     */
    String INSERT_INTO_VDBS =
            "INSERT INTO vdbs (id, volume_id, name, description, created_at, dst_ora_home_id, ora_sid, instance_name, db_port, dst_path_suffix, pitr_time) " +
                    "VALUES (:id, :volumeId, :name, :description, :createdAt, :dstDbHomeId, :dbSid, :instanceName, :dbPort, :dstPathSuffix, :pitrTime)";
    /**
     * Rewrites created_at from the bean, so the bean must carry the original timestamp or the
     * stored one is replaced.
     */
    String UPDATE_VDBS =
            "UPDATE vdbs SET " +
                    "vdbs.volume_id = :volumeId, " +
                    "vdbs.name = :name, " +
                    "vdbs.description = :description, " +
                    "vdbs.created_at = :createdAt, " +
                    "vdbs.dst_ora_home_id = :dstDbHomeId, " +
                    "vdbs.ora_sid = :dbSid, " +
                    "vdbs.instance_name = :instanceName, " +
                    "vdbs.db_port = :dbPort, " +
                    "vdbs.dst_path_suffix = :dstPathSuffix ";
    String DELETE_FROM_VDBS = "DELETE FROM vdbs ";
    /**
     * No primary key or unique constraint exists, so the same (volume_id, name) pair can be stored
     * more than once.
     */
    String CREATE_TABLE_ADVANCED_PARAMETERS =
            "CREATE TABLE IF NOT EXISTS advanced_params (" +
                    "volume_id  VARCHAR(50) NOT NULL, " +
                    "name       VARCHAR(50) NOT NULL, " +
                    "value      VARCHAR(255) NOT NULL" +
                    "); ";
    String SELECT_FROM_ADVANCED_PARAMETERS =
            "SELECT advanced_params.volume_id, advanced_params.name, advanced_params.value FROM advanced_params ";
    String INSERT_INTO_ADVANCED_PARAMETERS =
            "INSERT INTO advanced_params (volume_id, name, value) VALUES (:volumeId, :name, :value)";
    String UPDATE_ADVANCED_PARAMETERS =
            "UPDATE advanced_params SET advanced_params.name = :name, advanced_params.value = :value ";
    String DELETE_FROM_ADVANCED_PARAMETERS =
            "DELETE FROM advanced_params ";
    /**
     * Registers a Java trigger class, named by string, that runs after each deleted row. This
     * includes every row removed by deleteAllVolumes and deleteVolume.
     */
    String CREATE_TRIGGER_ON_DELETE_VOLUME = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_VOLUME AFTER DELETE ON volumes FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnVolumeDeleteTrigger\"; ";
    String CREATE_TRIGGER_ON_DELETE_SHARE = "CREATE TRIGGER IF NOT EXISTS TRG_DELETE_SHARE AFTER DELETE ON snapshots FOR EACH ROW CALL \"com.valnetra.server.dao.triggers.OnShareDeleteTrigger\"; ";
    /**
     * The unique index on vdb_id allows at most one masking row per VDB. Adding a second row for
     * the same vdb_id fails on the index.
     */
    String CREATE_TABLE_VDB_MASKING_INFO =
            "CREATE TABLE IF NOT EXISTS vdb_masking_info (" +
                    "vdb_id           VARCHAR(50) NOT NULL, " +
                    "endpoint_id      VARCHAR(50) NOT NULL, " +
                    "data_model_id    VARCHAR(50) NOT NULL, " +
                    "policy_id        VARCHAR(50) NOT NULL, " +
                    "pid              VARCHAR(50) NOT NULL, " +
                    "created_at       TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9)" +
                    "); " +
                    " CREATE UNIQUE INDEX IF NOT EXISTS MASKING_VDB_INFO_VDB_ID_UNQ ON vdb_masking_info (vdb_id); ";
    String INSERT_INTO_VDB_MASKING_INFO =
            "INSERT INTO vdb_masking_info (vdb_id, endpoint_id, data_model_id, policy_id, pid, created_at) " +
                    "VALUES (:vdbId, :endpointId, :dataModelId, :policyId, :pid, :createdAt)";
    /**
     * vdb_id and created_at are not in the SET list, so an update keeps the row's key and its
     * original creation time.
     */
    String UPDATE_VDB_MASKING_INFO_ALL_FIELDS =
            "UPDATE vdb_masking_info set vdb_masking_info.endpoint_id = :endpointId, " +
                    "vdb_masking_info.data_model_id = :dataModelId, " +
                    "vdb_masking_info.policy_id = :policyId, " +
                    "vdb_masking_info.pid = :pid ";
    String DELETE_FROM_VDB_MASKING_INFO =
            "DELETE FROM vdb_masking_info ";
    String SELECT_FROM_VDB_MASKING_INFO =
            "SELECT " +
                    "vdb_masking_info.vdb_id, " +
                    "vdb_masking_info.endpoint_id, " +
                    "vdb_masking_info.data_model_id, " +
                    "vdb_masking_info.policy_id, " +
                    "vdb_masking_info.pid, " +
                    "vdb_masking_info.created_at " +
                    "FROM vdb_masking_info ";



    /**
     * All DDL runs as one statement string split by semicolons. Tables are created before the
     * triggers attached to them. Because of IF NOT EXISTS, a repeat call leaves existing tables,
     * data, triggers and the index in place.
     */
    @SqlUpdate(CREATE_TABLE_VOLUMES +
            CREATE_TABLE_SNAPSHOTS +
            CREATE_TABLE_VDBS +
            CREATE_TABLE_ADVANCED_PARAMETERS +
            CREATE_TRIGGER_ON_DELETE_VOLUME +
            CREATE_TRIGGER_ON_DELETE_SHARE+
            CREATE_TABLE_VDB_MASKING_INFO
    )
    void createTables();

    /**
     * Returns the inserted row count. A duplicate id breaks the primary key and the call throws
     * instead of returning 0.
     */
    @SqlUpdate(INSERT_INTO_VOLUMES)
    int addVolume(@BindBean Volume volume);

    /**
     * Returns 0 when no row has the bean's id; nothing is inserted in that case.
     */
    @SqlUpdate(UPDATE_VOLUMES +
            " WHERE volumes.id = :id"
    )
    int updateVolume(@BindBean Volume volume);

    /**
     * Example: updateVolumeWithDbSize("v1", 2048, null) sets db_size to 2048 and clears any stored
     * error text, because both columns are always written.
     */
    @SqlUpdate(UPDATE_VOLUME_WITH_DB_SIZE +
            " WHERE volumes.id = :volumeId"
    )
    int updateVolumeWithDbSize(@Bind("volumeId") String volumeId,
                               @Bind("db_size") long dbSize,
                               @Bind("db_size_error_desc") String dbSizeErrorDesc);

    /**
     * Both columns are always overwritten, so passing null for the error description clears it.
     */
    @SqlUpdate(UPDATE_SNAPSHOT_WITH_DB_SCAN_RESULTS +
            " WHERE snapshots.id = :snapshotId"
    )
    int updateSnapshotWithDbScanResults(@Bind("snapshotId") String snapshotId,
                                        @Bind("db_scan_status")String dbScanStatus,
                                        @Bind("db_scan_error_desc")String dbScanErrorDesc);

    @SqlUpdate(UPDATE_VOLUMES_IS_MASKED_ONLY +
            " WHERE volumes.id = :volumeId"
    )
    int updateVolumeMaskedFlag(@Bind("volumeId") String volumeId,
                               @Bind("isMasked") boolean isMasked);

    @SqlUpdate(UPDATE_VOLUMES_IS_FAILED_ONLY +
            " WHERE volumes.id = :volumeId"
    )
    int updateVolumeFailedFlag(@Bind("volumeId") String volumeId,
                               @Bind("isFailed") boolean isFailed);

    /**
     * Binds only id and notificationMsg from the bean. No other field is written.
     */
    @SqlUpdate(UPDATE_VOLUME_NOTIFICATION +
            " WHERE volumes.id = :id"
    )
    int updateVolumeNotification(@BindBean Volume volume);

    /**
     * The only method that changes a volume's type after insert.
     */
    @SqlUpdate("UPDATE volumes SET volumes.type = :type " +
            "WHERE volumes.id = :volumeId"
    )
    int updateVolumeType (@Bind("volumeId") String volumeId,
                          @Bind("type") String type);

    @SqlQuery(SELECT_FROM_VOLUMES)
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getAllVolumes();

    /**
     * Returns the sum computed by TOTAL_GI_DB_SIZES as a primitive long.
     */
    @SqlQuery(TOTAL_GI_DB_SIZES)
    long getTotalGiDbSizes();

    /**
     * Returns the volume's name only if it is GI-typed and has db_size -2; otherwise the query
     * yields no row.
     */
    @SqlQuery(FIND_FORBIDDEN_GI_VOLUMES +
            " AND v.id = :volumeId"
    )
    String findForbiddenGiVolume(@Bind("volumeId") String volumeId);

    /**
     * Returns null when no volume has the given id.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.id = :volumeId"
    )
    @RegisterRowMapper(VolumeMapper.class)
    Volume getVolume(@Bind("volumeId") String volumeId);

    /**
     * LINK starts at the given volume with LEVEL 0. Each step finds the snapshot whose id equals
     * the current row's parent_id, then the volume that owns that snapshot, so the chain climbs
     * volume, snapshot, volume. The final select takes the volume with the highest LEVEL in the
     * chain. Example: C's parent is snapshot S1 of B, and B's parent is snapshot S0 of A. LINK
     * holds C, B and A, and the result is A.
     */
    @SqlQuery("WITH LINK(ID, PARENT_ID, LEVEL) AS (" +
            " SELECT v.ID, v.PARENT_ID, 0 FROM VOLUMES v WHERE v.ID = :volumeId" +
            " UNION ALL" +
            " SELECT v.ID, v.PARENT_ID, LEVEL + 1 FROM VOLUMES v, SNAPSHOTS s, LINK l WHERE s.ID = l.PARENT_ID and v.ID = s.PARENT_ID " +
            ") SELECT v.* from VOLUMES v WHERE v.ID = (SELECT ID FROM LINK ORDER BY LEVEL DESC LIMIT 1)")
    @RegisterRowMapper(VolumeMapper.class)
    Volume getTopVolume(@Bind("volumeId") String volumeId);

    /**
     * Walks downward where a volume's parent_id equals another volume's id directly, not through
     * snapshots. The starting volume itself is not returned. Rows are ordered by depth, so direct
     * children come before grandchildren. Order within one level is not fixed.
     */
    @SqlQuery("WITH RECURSIVE CHILDREN(ID, PARENT_ID, LEVEL) AS (" +
            " SELECT v.ID, v.PARENT_ID, 0 FROM VOLUMES v WHERE v.PARENT_ID = :parentId" +
            " UNION ALL" +
            " SELECT v.ID, v.PARENT_ID, c.LEVEL + 1 FROM VOLUMES v JOIN CHILDREN c ON v.PARENT_ID = c.ID " +
            ") SELECT v.* FROM VOLUMES v JOIN CHILDREN c ON v.ID = c.ID ORDER BY c.LEVEL")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getChildrenVolumes(@Bind("parentId") String parentId);

    /**
     * Returns only one level of children, matched on parent_id. getChildrenVolumes follows the
     * whole subtree.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.parent_id = :parentId"
    )
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByParentId(@Bind("parentId") String parentId);

    /**
     * Returns null when no child of that parent has the name.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.parent_id = :parentId AND volumes.name = :name"
    )
    @RegisterRowMapper(VolumeMapper.class)
    Volume getVolumeByParentIdAndName(@Bind("parentId") String parentId, @Bind("name") String name);

    @SqlQuery(SELECT_FROM_VOLUMES +
            " WHERE volumes.parent_id = :volumeId"
    )
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumeChildren(@Bind("volumeId") String volumeId);

    /**
     * BindList expands the list into one placeholder per element. Under Jdbi's default empty
     * handling, an empty list is rejected rather than matching nothing.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            "WHERE source_path IN (<srcPaths>)")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesBySrcPaths(@BindList("srcPaths") List<String> srcPaths);

    @SqlUpdate(DELETE_FROM_VOLUMES)
    int deleteAllVolumes();

    @SqlUpdate(DELETE_FROM_VOLUMES +
            " WHERE volumes.id = :volumeId"
    )
    int deleteVolume(@Bind("volumeId") String volumeId);

    /**
     * Writes every snapshot column from the bean, including mirrorStatus and the scan fields.
     */
    @SqlUpdate(INSERT_INTO_SNAPSHOTS)
    int addSnapshot(@BindBean Snapshot snapshot);

    /**
     * Returns 0 when the id does not exist.
     */
    @SqlUpdate("UPDATE snapshots SET mirror_status = :mirrorStatus WHERE id = :id")
    int updateSnapshotMirrorStatus(@Bind("id") String id, @Bind("mirrorStatus") String mirrorStatus);

    /**
     * Returns the number of rows cleared. Rows already NULL are not touched or counted.
     */
    @SqlUpdate("UPDATE snapshots SET mirror_status = NULL WHERE mirror_status IS NOT NULL")
    int resetAllSnapshotMirrorStatuses();

    @SqlQuery(SELECT_FROM_SNAPSHOTS)
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getAllSnapshots();

    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            " WHERE snapshots.id = :snapshotId"
    )
    @RegisterRowMapper(SnapshotMapper.class)
    Snapshot getSnapshot(@Bind("snapshotId") String snapshotId);

    /**
     * The shared column is true when at least one roles_shares row for the snapshot joins an
     * existing ROLES row. SnapshotMapper reads it only because this query selects it. Results come
     * newest first, unlike getSnapshotsByParentId.
     */
    @SqlQuery("SELECT snapshots.id, snapshots.parent_id, snapshots.name, snapshots.description, snapshots.created_at, snapshots.source_path, snapshots.is_masked, snapshots.created_at_db_timestamp, snapshots.db_scan_status, snapshots.db_scan_error_desc, snapshots.mirror_status, " +
            " (SELECT count(*) > 0 FROM roles_shares INNER JOIN ROLES roles ON roles.id = roles_shares.role_id WHERE roles_shares.snapshot_id = snapshots.id) shared " +
            "FROM snapshots WHERE snapshots.parent_id = :parentId " +
            " ORDER BY snapshots.created_at DESC")
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsByParentIdWithSharedInfo(@Bind("parentId") String parentId);

    /**
     * Results come oldest first.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            " WHERE snapshots.parent_id = :parentId " +
            "ORDER BY snapshots.created_at"
    )
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsByParentId(@Bind("parentId") String parentId);

    /**
     * DESC with LIMIT 1 picks the newest snapshot. Returns null when the parent has none.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            " WHERE snapshots.parent_id = :parentId " +
            "ORDER BY snapshots.created_at DESC LIMIT 1"
    )
    @RegisterRowMapper(SnapshotMapper.class)
    Snapshot getLatestSnapshotByParentId(@Bind("parentId") String parentId);

    /**
     * Returns 0 for a parent with no snapshots.
     */
    @SqlQuery("SELECT count(id) FROM snapshots WHERE snapshots.parent_id = :parentId")
    int getSnapshotsCountByParentId(@Bind("parentId") String parentId);

    /**
     * Comparison is strict: snapshots created at exactly createdAt are excluded, and so is
     * snapshotId itself even if it would match. Results come oldest first.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            " WHERE snapshots.parent_id = :parentId AND snapshots.id <> :snapshotId AND snapshots.created_at > :createdAt " +
            "ORDER BY snapshots.created_at"
    )
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsByParentIdAndAfterGivenTime(@Bind("parentId") String parentId,
                                                           @Bind("snapshotId") String snapshotId,
                                                           @Bind("createdAt") Timestamp createdAt);

    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            " WHERE snapshots.parent_id = :parentId AND snapshots.name = :name"
    )
    @RegisterRowMapper(SnapshotMapper.class)
    Snapshot getSnapshotByParentIdAndName(@Bind("parentId") String parentId, @Bind("name") String name);

    /**
     * Same expansion and empty-list rule as getVolumesBySrcPaths.
     */
    @SqlQuery(SELECT_FROM_SNAPSHOTS +
            "WHERE source_path IN (<srcPaths>)")
    @RegisterRowMapper(SnapshotMapper.class)
    List<Snapshot> getSnapshotsBySrcPaths(@BindList("srcPaths") List<String> srcPaths);

    /**
     * Deletes every snapshot. The snapshot delete trigger fires for each row.
     */
    @SqlUpdate(DELETE_FROM_SNAPSHOTS)
    int deleteAllSnapshots();

    @SqlUpdate(DELETE_FROM_SNAPSHOTS +
            " WHERE snapshots.id = :snapshotId"
    )
    int deleteSnapshot(@Bind("snapshotId") String snapshotId);

    @SqlUpdate(INSERT_INTO_VDBS)
    int addVdb(@BindBean Vdb vdb);

    /**
     * Leaves pitr_time unchanged and rewrites created_at from the bean. Returns 0 if the id is
     * missing.
     */
    @SqlUpdate(UPDATE_VDBS +
            " WHERE vdbs.id = :id"
    )
    int updateVdb(@BindBean Vdb vdb);

    @SqlQuery(SELECT_FROM_VDBS)
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getAllVdbs();

    /**
     * Starts from CLONE, DUPLICATE and VDB volumes and LEFT JOINs vdbs, so a volume with no vdbs
     * row still appears, with NULL in the vdbs columns. VdbWithStatusMapper reads by position: 1
     * volume id, 2 vdbs.volume_id, 3 to 5 name, description and created_at, 6 to 9 the vdbs
     * fields, 10 is_failed. Reordering this list breaks the mapper. instance_name and pitr_time
     * are not selected.
     */
    @SqlQuery("SELECT vols.id, vdbs.volume_id, vols.name, vols.description, vols.created_at, vdbs.dst_ora_home_id, vdbs.ora_sid, vdbs.db_port, vdbs.dst_path_suffix, vols.is_failed " +
              "FROM (SELECT v.id, v.name, v.description, v.created_at, v.is_failed FROM volumes v WHERE v.type IN ( 'CLONE', 'DUPLICATE', 'VDB')) vols " +
              "LEFT JOIN vdbs ON vols.id = vdbs.volume_id "
    )
    @RegisterRowMapper(VdbWithStatusMapper.class)
    List<VdbWithStatusResponse> getAllVdbsWithStatus();

    @SqlQuery(SELECT_FROM_VDBS +
            " WHERE vdbs.id = :vdbId"
    )
    @RegisterRowMapper(VdbMapper.class)
    Vdb getVdb(@Bind("vdbId") String vdbId);

    /**
     * Returns a single Vdb, or null when the volume has no vdbs row.
     */
    @SqlQuery(SELECT_FROM_VDBS +
            " WHERE vdbs.volume_id = :volumeId"
    )
    @RegisterRowMapper(VdbMapper.class)
    Vdb getVolumeVdb(@Bind("volumeId") String volumeId);

    @SqlQuery(SELECT_FROM_VDBS +
            " WHERE vdbs.volume_id IN (<volumeIdList>)")
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVolumeVdbs(@BindList("volumeIdList") List<String> volumeIdList);

    /**
     * Matches the given ids against vdbs.volume_id.
     */
    @SqlQuery(SELECT_FROM_VDBS +
            " WHERE vdbs.volume_id IN (<snapshotIdList>)")
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbBySnapshotId(@BindList("snapshotIdList") List<String> snapshotIdList);

    @SqlQuery(SELECT_FROM_VDBS +
            " WHERE vdbs.dst_ora_home_id = :dstOraHomeId"
    )
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbsByDstDbHome(@Bind("dstOraHomeId") String dstOraHomeId);

    /**
     * Returns a list because the schema does not stop two VDBs sharing a home and port.
     */
    @SqlQuery(SELECT_FROM_VDBS +
            " WHERE vdbs.dst_ora_home_id = :dstOraHomeId AND vdbs.db_port = :dbPort"
    )
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbByDstOraHomeAndDbPort(@Bind("dstOraHomeId") String dstOraHomeId, @Bind("dbPort") int dbPort);

    /**
     * Takes oraSid first and the home id second, the reverse of getVdbByDstOraHomeAndDbPort.
     */
    @SqlQuery(SELECT_FROM_VDBS +
            " WHERE vdbs.dst_ora_home_id = :dstOraHomeId AND vdbs.ora_sid = :oraSid"
    )
    @RegisterRowMapper(VdbMapper.class)
    List<Vdb> getVdbBySidAndDstOraHome(@Bind("oraSid") String oraSid,
                                       @Bind("dstOraHomeId") String dstOraHomeId);

    @SqlUpdate(DELETE_FROM_VDBS)
    int deleteAllVdbs();

    @SqlUpdate(DELETE_FROM_VDBS +
            " WHERE vdbs.id = :vdbId"
    )
    int deleteVdb(@Bind("vdbId") String vdbId);

    /**
     * No uniqueness check exists, so adding a name twice for one volume stores two rows.
     */
    @SqlUpdate(INSERT_INTO_ADVANCED_PARAMETERS)
    int addAdvancedParameter(@BindBean VolumeAdvancedParameter advancedParameter);

    /**
     * The WHERE clause matches on volume_id and name, so only that parameter of the volume
     * receives the bean's value. Example: of rows (A,1) and (B,2) for one volume, updating (A,9)
     * changes A alone.
     */
    @SqlUpdate(UPDATE_ADVANCED_PARAMETERS +
            " WHERE advanced_params.volume_id = :volumeId AND advanced_params.name = :name"
    )
    int updateAdvancedParameter(@BindBean VolumeAdvancedParameter advancedParameter);

    @SqlQuery(SELECT_FROM_ADVANCED_PARAMETERS +
            " WHERE advanced_params.volume_id = :volumeId"
    )
    @RegisterRowMapper(VolumeAdvancedParameterMapper.class)
    List<VolumeAdvancedParameter> getVolumeAdvancedParameters(@Bind("volumeId") String volumeId);

    @SqlUpdate(DELETE_FROM_ADVANCED_PARAMETERS)
    int deleteAllAdvancedParams();

    @SqlUpdate(DELETE_FROM_ADVANCED_PARAMETERS +
            " WHERE advanced_params.volume_id = :volumeId"
    )
    int deleteVolumeAdvancedParams(@Bind("volumeId") String volumeId);

    /**
     * Removes every row with that volume and name, including duplicates.
     */
    @SqlUpdate(DELETE_FROM_ADVANCED_PARAMETERS +
            " WHERE advanced_params.volume_id = :volumeId AND advanced_params.name = :name"
    )
    int deleteAdvancedParam(@Bind("volumeId") String volumeId,
                            @Bind("name") String name);

    /**
     * Same expansion and empty-list rule as getVolumesBySrcPaths.
     */
    @SqlQuery(SELECT_FROM_VOLUMES +
            "WHERE volumes.id IN (<volumeIds>)"
    )
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByIds(@BindList("volumeIds") List<String> volumeIds);

    /**
     * Appends the join directly after "FROM volumes ", relying on that trailing space. A volume
     * linked to the role more than once appears once per link, since there is no DISTINCT.
     */
    @SqlQuery(SELECT_FROM_VOLUMES + "INNER JOIN ROLES_VOLUMES role_vol ON volumes.ID = role_vol.VOLUME_ID WHERE role_vol.ROLE_ID = :roleId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByRoleId(@Bind("roleId") String roleId);

    /**
     * DISTINCT stops a volume reached through several of the user's roles from appearing more than
     * once. The column list must still hold every label VolumeMapper reads.
     */
    @SqlQuery("SELECT DISTINCT volumes.id, volumes.type, volumes.name, volumes.description, volumes.parent_id, volumes.created_at, volumes.updated_at, volumes.source_path, volumes.target_path, volumes.snapshot_interval, volumes.is_failed, volumes.is_masked, volumes.snapshot_schedule, volumes.last_db_sid, volumes.last_instance_name, volumes.last_db_home, volumes.last_db_port, volumes.notification_msg, volumes.iqn, volumes.db_size, volumes.db_size_error_desc, volumes.startActivationTime, volumes.endActivationTime, volumes.encryption, volumes.db_scan_enabled " +
            "FROM volumes INNER JOIN ROLES_VOLUMES role_vol ON volumes.ID = role_vol.VOLUME_ID INNER JOIN ROLES_USERS role_user ON role_user.role_id = role_vol.role_id INNER JOIN USERS us ON us.id = role_user.user_id WHERE us.id = :userId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getVolumesByUserId(@Bind("userId") String userId);

    /**
     * Finds volumes that own at least one snapshot shared with a role the user belongs to.
     * DISTINCT removes repeats that come from several shared snapshots or several roles.
     */
    @SqlQuery("SELECT DISTINCT volumes.id, volumes.type, volumes.name, volumes.description, volumes.parent_id, volumes.created_at, volumes.updated_at, volumes.source_path, volumes.target_path, volumes.snapshot_interval, volumes.is_failed, volumes.snapshot_schedule, volumes.last_db_sid, volumes.last_instance_name, volumes.last_db_home, volumes.last_db_port, volumes.notification_msg, volumes.iqn, volumes.is_masked, volumes.db_size, volumes.db_size_error_desc, volumes.startActivationTime, volumes.endActivationTime, volumes.encryption, volumes.db_scan_enabled " +
            "FROM volumes INNER JOIN SNAPSHOTS snapshots ON snapshots.parent_id = volumes.id " +
            "INNER JOIN ROLES_SHARES roles_shares ON roles_shares.snapshot_id = snapshots.id INNER JOIN ROLES_USERS role_user ON role_user.role_id = roles_shares.role_id " +
            "INNER JOIN USERS us ON us.id = role_user.user_id WHERE us.id = :userId")
    @RegisterRowMapper(VolumeMapper.class)
    List<Volume> getSharedVolumesByUserId(@Bind("userId") String userId);

    /**
     * Fails on the unique vdb_id index if the VDB already has a masking row. Use
     * updateVdbMaskingInfo in that case.
     */
    @SqlUpdate(INSERT_INTO_VDB_MASKING_INFO)
    int addVdbMaskingInfo(@BindBean VdbMaskingInfo vdbMaskingInfo);

    /**
     * Returns 0 when the VDB has no masking row, so the caller must add one first.
     */
    @SqlUpdate(UPDATE_VDB_MASKING_INFO_ALL_FIELDS +
            " WHERE vdb_masking_info.vdb_id = :vdbId"
    )
    int updateVdbMaskingInfo(@BindBean VdbMaskingInfo vdbMaskingInfo);

    @SqlUpdate(DELETE_FROM_VDB_MASKING_INFO +
            " WHERE vdb_masking_info.vdb_id = :vdbId"
    )
    int deleteVdbMaskingInfo(@Bind("vdbId") String vdbId);

    /**
     * Because vdb_id is unique, at most one row can match. The newest-first ordering only matters
     * if that index is absent.
     */
    @SqlQuery(SELECT_FROM_VDB_MASKING_INFO +
            " WHERE vdb_masking_info.vdb_id = :vdbId AND vdb_masking_info.policy_id = :policyId order by vdb_masking_info.created_at desc"
    )
    @RegisterRowMapper(VdbMaskingInfoMapper.class)
    List<VdbMaskingInfo> getVdbMaskingInfoByVdbIdAndPolicyId(@Bind("vdbId") String vdbId, @Bind("policyId") String policyId);

    @SqlQuery(
            SELECT_FROM_VDB_MASKING_INFO
    )
    @RegisterRowMapper(VdbMaskingInfoMapper.class)
    List<VdbMaskingInfo> getAllVdbMaskingInfo();


    class VolumeMapper implements RowMapper<Volume> {
        private static final Logger logger = LoggerFactory.getLogger(VolumeMapper.class);

        @Override
        public Volume map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Constructor arguments are positional and must follow the Volume constructor's order.
            // For SQL NULL, getInt, getLong and getBoolean return 0, 0 and false, so an unset
            // last_db_port arrives as 0.
            Volume volume = new Volume(rs.getString("volumes.id"),
                    rs.getString("volumes.parent_id"),
                    rs.getString("volumes.type"),
                    rs.getString("volumes.name"),
                    rs.getString("volumes.description"),
                    rs.getTimestamp("volumes.updated_at"),
                    rs.getString("volumes.source_path"),
                    rs.getString("volumes.target_path"),
                    rs.getInt("volumes.snapshot_interval"),
                    rs.getString("volumes.last_db_sid"),
                    rs.getString("volumes.last_instance_name"),
                    rs.getString("volumes.last_db_home"),
                    rs.getInt("volumes.last_db_port"),
                    rs.getString("volumes.notification_msg"),
                    rs.getString("volumes.iqn"),
                    rs.getBoolean("encryption"),
                    rs.getLong("db_size"),
                    rs.getString("db_size_error_desc"),
                    rs.getBoolean("db_scan_enabled")
                    );
            // created_at, the flags and the activation times are not constructor arguments and are
            // set afterwards. Unset activation times arrive as their -1 default.
            volume.setCreatedAt(rs.getTimestamp("volumes.created_at"));
            volume.setFailed(rs.getBoolean("volumes.is_failed"));
            volume.setMasked(rs.getBoolean("volumes.is_masked"));
            volume.setStartActivationTime(rs.getLong("volumes.startActivationTime"));
            volume.setEndActivationTime(rs.getLong("volumes.endActivationTime"));
            // An empty or NULL schedule leaves refreshSchedule unset, with no parsing attempted.
            String snapshotScheduleData = rs.getString("volumes.snapshot_schedule");
            if (!Utils.isEmpty(snapshotScheduleData)) {
                ObjectMapper mapper = ServerApp.getObjectMapper();
                try {
                    // The column holds a JSON string whose text is itself JSON, so it is parsed
                    // twice. Example: a stored value "{\"a\":1}" parses first to a text node,
                    // asText gives {"a":1}, and the second parse gives an object node.
                    JsonNode jsonRefreshScheduleData = mapper.readTree(mapper.readTree(snapshotScheduleData).asText());
                    // If the inner JSON is not an object, this cast throws. The catch below
                    // handles that along with parse errors.
                    volume.setRefreshSchedule((ObjectNode) jsonRefreshScheduleData);
                } catch (Exception e) {
                    // Only the message is logged. The volume is still returned, with no schedule
                    // set.
                    logger.error(e.getMessage());
                }
            }
            return volume;
        }
    }

    /**
     * Reads snapshot columns by qualified labels. The optional shared flag is set only when the
     * query selects it.
     */
    class SnapshotMapper implements RowMapper<Snapshot> {
        private static final Logger logger = LoggerFactory.getLogger(SnapshotMapper.class);

        @Override
        public Snapshot map(ResultSet rs, StatementContext ctx) throws SQLException {
            Snapshot snapshot = new Snapshot(rs.getString("snapshots.id"),
                    rs.getString("snapshots.parent_id"),
                    rs.getString("snapshots.name"),
                    rs.getString("snapshots.description"),
                    rs.getString("snapshots.source_path"));
            // created_at, the masked flag, the database timestamp, scan status and mirror status
            // are set after construction, because the constructor takes only the id, parent, name,
            // description and source path.
            snapshot.setCreatedAt(rs.getTimestamp("snapshots.created_at"));
            snapshot.setMasked(rs.getBoolean("snapshots.is_masked"));
            snapshot.setCreatedAtDbTimestamp(rs.getTimestamp("snapshots.created_at_db_timestamp"));
            snapshot.setDbScanStatus(rs.getString("snapshots.db_scan_status"));
            snapshot.setDbScanErrorDescription(rs.getString("snapshots.db_scan_error_desc"));
            snapshot.setMirrorStatus(rs.getString("snapshots.mirror_status"));

            // Only getSnapshotsByParentIdWithSharedInfo selects shared. Checking for the column
            // lets the same mapper serve every other snapshot query.
            if (DBUtils.hasColumn(rs, "shared")) {
                snapshot.setShared(rs.getBoolean("shared"));
            }

            return snapshot;
        }
    }

    /**
     * A NULL db_port reaches the Vdb as 0, since getInt returns 0 for SQL NULL.
     */
    class VdbMapper implements RowMapper<Vdb> {
        private static final Logger logger = LoggerFactory.getLogger(VdbMapper.class);

        @Override
        public Vdb map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new Vdb(rs.getString("vdbs.id"),
                    rs.getString("vdbs.volume_id"),
                    rs.getString("vdbs.name"),
                    rs.getString("vdbs.description"),
                    rs.getTimestamp("vdbs.created_at"),
                    rs.getString("vdbs.dst_ora_home_id"),
                    rs.getString("vdbs.ora_sid"),
                    rs.getString("vdbs.instance_name"),
                    rs.getInt("vdbs.db_port"),
                    rs.getString("vdbs.dst_path_suffix"),
                    rs.getString("vdbs.pitr_time")
                    );
        }
    }

    /**
     * Builds a status row from getAllVdbsWithStatus by column position, not by label.
     */
    class VdbWithStatusMapper implements RowMapper<VdbWithStatusResponse> {
        private static final Logger logger = LoggerFactory.getLogger(VdbWithStatusMapper.class);

        @Override
        public VdbWithStatusResponse map (ResultSet rs, StatementContext ctx)
        throws SQLException
        {
            VdbWithStatusResponse res = new VdbWithStatusResponse ();

            res.setId (rs.getString (1)); // id from volume table
            // volumeId is taken from column 1, the volume table's id, so it is set even when no
            // vdbs row joined.
            res.setVolumeId (rs.getString (1));  // id
            res.setName (rs.getString (3));       // name
            res.setDescription (rs.getString (4));  // description
            res.setCreatedAt (rs.getTimestamp (5)); // created at

            // Each NULL check leaves the field unset when the LEFT JOIN found no vdbs row. The
            // check on column 8 matters because getInt alone would turn NULL into 0.
            if (null != rs.getString (6))
                res.setDstDbHomeId (rs.getString (6));
            if (null != rs.getString (7))
                res.setDbSid (rs.getString (7));
            if (null != rs.getString (8))
                res.setDbPort (rs.getInt (8));
            if (null != rs.getString (9))
                res.setDstPathSuffix (rs.getString (9));

            // True when column 2 is NULL, meaning no vdbs row exists for this volume.
            boolean noVdbRow = (null == rs.getString (2));
            // A set is_failed gives ERROR in both branches. Otherwise a volume without a vdbs row
            // gets STOPPED and one with a row gets UP. Example: a row present and is_failed false
            // gives UP; no row and false gives STOPPED.
            res.setStatus (noVdbRow? (rs.getBoolean (10)? VdbStatus.ERROR : VdbStatus.STOPPED) : (rs.getBoolean (10)? VdbStatus.ERROR : VdbStatus.UP));
            return res;
        }
    }

    /**
     * Maps the three advanced_params columns by qualified labels.
     */
    class VolumeAdvancedParameterMapper implements RowMapper<VolumeAdvancedParameter> {
        private static final Logger logger = LoggerFactory.getLogger(VolumeAdvancedParameterMapper.class);

        @Override
        public VolumeAdvancedParameter map(ResultSet rs, StatementContext ctx) throws SQLException {
            return new VolumeAdvancedParameter(rs.getString("advanced_params.volume_id"),
                    rs.getString("advanced_params.name"),
                    rs.getString("advanced_params.value"));
        }
    }

    /**
     * created_at is read as a Timestamp and keeps whatever precision the column stored.
     */
    class VdbMaskingInfoMapper implements RowMapper<VdbMaskingInfo> {
        private static final Logger logger = LoggerFactory.getLogger(VdbMaskingInfoMapper.class);

        @Override
        public VdbMaskingInfo map (ResultSet rs, StatementContext ctx)
        throws SQLException
        {

            return new VdbMaskingInfo (rs.getString ("vdb_masking_info.vdb_id"),
                                       rs.getString ("vdb_masking_info.endpoint_id"),
                                       rs.getString ("vdb_masking_info.data_model_id"),
                                       rs.getString ("vdb_masking_info.policy_id"),
                                       rs.getString ("vdb_masking_info.pid"),
                                       rs.getTimestamp ("vdb_masking_info.created_at"));
        }
    }
}
