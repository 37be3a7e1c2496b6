/*
 * Checks SrcAgentDao against a real database opened by the shared test support, covering agents,
 * the source databases stored under them, and the role and user views built over those sources.
 * Each test builds rows with inherited fixture helpers such as agent, source, volume, grant and
 * addUserToRole. It then reads them back through the DAO and also through raw SQL with queryString
 * or sql, so it can compare what callers get with what the tables hold. Secrets set in plain text
 * must be ciphertext in the table yet plain after a DAO read. Some tests also use the volume DAO
 * and the grant tables to check cascades and joins.
 */
package com.valnetra.server.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valnetra.server.ServerApp;
import com.valnetra.server.model.AWSParameters;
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
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.valnetra.server.services.EncryptionService.encryptDbValueWithBackwardCompatibility;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agents and volumes DAOs, the database url and the row builders come from DaoTestSupport. The
 * assertions depend on the values the source fixture derives from an id, such as password pw-s1,
 * service SVC-s1, name db-s2, port 1521, SID SID-s3 and instance INST-s1.
 */
class SrcAgentDaoTest extends DaoTestSupport {

    @Test
    void openDatabaseCreatesSchemaAndASecondOpenKeepsTheData() {
        // The row is written before the second open, so that open meets an existing schema holding
        // data rather than an empty file.
        agents.addAgent(agent("a1", "h1", 1));
        // A second ServerApp.openDatabase on the same url must accept the schema that is already
        // there and keep its rows, or this read would fail or return null.
        SrcAgentDao reopened = ServerApp.openDatabase(url).onDemand(SrcAgentDao.class);
        assertEquals("h1", reopened.getAgent("a1").getHost());
        // The round trip through the database functions ENCRYPTC and DECRYPTC proves both are
        // registered and that decrypting undoes encrypting.
        assertEquals("x", queryString("SELECT DECRYPTC(ENCRYPTC('x'))"));
        // Three rows are expected for the three routine names, one for each function.
        assertEquals("3", queryString("SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES"
                + " WHERE ROUTINE_NAME IN ('ENCRYPTC', 'DECRYPTC', 'TOJSON')"));
        // The query would fail if the roles_shares table were not created. An empty table gives
        // the count 0.
        assertEquals("0", queryString("SELECT COUNT(*) FROM roles_shares"));
    }

    @Test
    void addAgentRefusesASecondAgentOnTheSameHostAndPort() {
        // addAgent returns the number of inserted rows, so 1 means the row was written.
        assertEquals(1, agents.addAgent(agent("a1", "h1", 1)));
        // Host h1 with port 1 is already taken by a1. The new id a2 does not help, so a uniqueness
        // rule breaks, and JDBI wraps that SQL error in UnableToExecuteStatementException.
        assertThrows(UnableToExecuteStatementException.class, () -> agents.addAgent(agent("a2", "h1", 1)));
        // Only the port changes here, from 1 to 2, and the insert succeeds, so the uniqueness rule
        // covers the host and port pair, not the host alone.
        assertEquals(1, agents.addAgent(agent("a3", "h1", 2)));
        // The os column of the fixture agent holds the literal text {}, which shows the agent's OS
        // is stored as JSON text.
        assertEquals("{}", queryString("SELECT os FROM gi_agents WHERE id = 'a1'"));
    }

    @Test
    void updateAgentKeepsHostAndOs() {
        agents.addAgent(agent("a1", "h1", 1));
        // The id stays a1 while host and port both change, so the assertions can tell which
        // columns updateAgent writes and which it leaves alone.
        GiAgent changed = agent("a1", "other-host", 2);
        // A null OS is sent to prove the update does not write the os column; the later not-null
        // check would fail if it did.
        changed.setAgentOs(null);
        changed.setName("renamed");
        changed.setMirrorStatus("MIRRORED");
        // The count 1 is the single row matched by id a1.
        assertEquals(1, agents.updateAgent(changed));
        GiAgent stored = agents.getAgent("a1");
        // The host stays h1 although the update carried other-host, yet the port does take the new
        // value 2, so the update writes port but not host.
        assertEquals("h1", stored.getHost());
        assertNotNull(stored.getAgentOs());
        assertEquals(2, stored.getPort());
        assertEquals("renamed", stored.getName());
        assertEquals("MIRRORED", stored.getMirrorStatus());
    }

    @Test
    void getAllAgentsFoldsSourcesIntoTheirAgentAndGetAgentReadsOne() {
        // Only agent A receives sources, so B tests the case where an agent has nothing to fold
        // in.
        agents.addAgent(agent("A", "h1", 1));
        agents.addAgent(agent("B", "h2", 1));
        agents.addSourceDatabase(source("s1", "A"));
        agents.addSourceDatabase(source("s2", "A"));
        List<GiAgent> all = agents.getAllAgents();
        // The agents come back in the order A, B, and the next line relies on that order to pick
        // A.
        assertEquals(List.of("A", "B"), ids(all, GiAgent::getId));
        GiAgent a = all.get(0);
        assertEquals(List.of("s1", "s2"), ids(a.getSourceDatabases(), SourceDatabase::getId));
        // The check uses ==, so each source's agent must be the very instance in the returned
        // list, not an equal copy.
        assertTrue(a.getSourceDatabases().stream().allMatch(s -> s.getAgent() == a));
        // The plain pw-s1 set by the source fixture comes back, so listing all agents decrypts the
        // nested sources' passwords too.
        assertEquals("pw-s1", a.getSourceDatabases().get(0).getDbPassword());
        // An agent without sources gets an empty list, not null, so callers can iterate without a
        // null check.
        assertTrue(all.get(1).getSourceDatabases().isEmpty());
        // Reading a single agent folds in its sources the same way the full listing does.
        assertEquals(List.of("s1", "s2"), ids(agents.getAgent("A").getSourceDatabases(), SourceDatabase::getId));
        assertTrue(agents.getAgent("B").getSourceDatabases().isEmpty());
        // An unknown id yields null rather than an exception.
        assertNull(agents.getAgent("missing"));
    }

    @Test
    void findAgentsByIdsAndByHost() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addAgent(agent("a2", "h1", 2));
        agents.addAgent(agent("a3", "h2", 1));
        // The id list acts as a filter, so a2 is left out.
        assertEquals(List.of("a1", "a3"), ids(agents.getAllAgentsByIds(List.of("a1", "a3")), GiAgent::getId));
        // Lookup by host ignores the port: a1 and a2 share h1 on ports 1 and 2, and a3 on h2 is
        // excluded.
        assertEquals(List.of("a1", "a2"), ids(agents.getGiAgentsByHost("h1"), GiAgent::getId));
    }

    @Test
    void deleteAgentRemovesItsSourcesAndDeleteAllAgentsRemovesEverything() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addAgent(agent("a2", "h2", 1));
        agents.addSourceDatabase(source("s1", "a1"));
        agents.addSourceDatabase(source("s2", "a2"));
        // Deleting a1 also removes its source s1, while s2 under a2 stays.
        agents.deleteAgent("a1");
        assertNull(agents.getAgent("a1"));
        assertEquals(List.of("s2"), ids(agents.getAllSourceDatabases(), SourceDatabase::getId));
        agents.deleteAllAgents();
        assertTrue(agents.getAllAgents().isEmpty());
        // The raw count checks the table directly, proving no orphan sources stay behind after
        // deleteAllAgents.
        assertEquals("0", queryString("SELECT COUNT(*) FROM src_databases"));
    }

    @Test
    void addSourceDatabaseStoresSecretsEncryptedAndReadsThemPlain() {
        agents.addAgent(agent("a1", "h1", 1));
        SourceDatabase source = source("s1", "a1");
        // These five secrets add to the fixture's db password, giving six encrypted columns to
        // round-trip.
        source.setNewDbPassword("new-pw");
        source.setSysPassword("sys-pw");
        source.setBackupPassword("backup-pw");
        source.setStoragePassword("storage-pw");
        source.setMssqlVdbPassword("vdb-pw");
        assertEquals(1, agents.addSourceDatabase(source));
        SourceDatabase stored = agents.getSourceDatabase("s1");
        // All six secrets must come back in plain text, in the same order as they were set.
        assertEquals(List.of("pw-s1", "new-pw", "sys-pw", "backup-pw", "storage-pw", "vdb-pw"),
                List.of(stored.getDbPassword(), stored.getNewDbPassword(), stored.getSysPassword(),
                        stored.getBackupPassword(), stored.getStoragePassword(), stored.getMssqlVdbPassword()));
        assertEquals("a1", stored.getAgentId());
        // The source carries its agent id and a joined agent object, whose host h1 comes from the
        // agents table.
        assertEquals("h1", stored.getAgent().getHost());
        // The source read back holds TRUE for the local backup folder, compression on and a
        // creation time.
        assertEquals(Boolean.TRUE, stored.getIsLocalBackupFolder());
        assertTrue(stored.isCompression());
        assertNotNull(stored.getCreatedAt());
    }

    @Test
    void secretsAreCiphertextInTheTableAndValuesStoredBeforeEncryptionReadBackUnchanged() {
        agents.addAgent(agent("a1", "h1", 1));
        SourceDatabase source = source("s1", "a1");
        AWSParameters aws = new AWSParameters();
        // The access key id is encrypted in Java before it goes into the JSON parameters, while
        // the secret access key stays plain, so the read path must handle both forms inside one
        // object.
        aws.setCredentialsAccessKeyId(encryptDbValueWithBackwardCompatibility("key-id"));
        aws.setCredentialsSecretAccessKey("stored-plain");
        source.setAwsParameters(aws);
        agents.addSourceDatabase(source);
        // A raw select skips the DAO's decryption and shows the stored text of the column.
        String stored = queryString("SELECT db_password FROM src_databases WHERE id = 's1'");
        assertNotEquals("pw-s1", stored);
        // The ciphertext neither equals nor contains the plain password.
        assertFalse(stored.contains("pw-s1"));
        // The plain key id must not appear anywhere in the stored JSON text.
        assertFalse(queryString("SELECT aws_parameters FROM src_databases").contains("key-id"));
        AWSParameters read = agents.getSourceDatabase("s1").getAwsParameters();
        assertEquals("key-id", read.getCredentialsAccessKeyId());
        // A value that was never encrypted is returned unchanged rather than failing to decrypt.
        assertEquals("stored-plain", read.getCredentialsSecretAccessKey());

        // Plain text and an empty string are written straight into secret columns, the way rows
        // stored before encryption look. The read must give both back as they are.
        sql("UPDATE src_databases SET sys_password = 'legacy-plain', backup_password = ''");
        SourceDatabase legacy = agents.getSourceDatabase("s1");
        assertEquals("legacy-plain", legacy.getSysPassword());
        // The empty string stays empty rather than turning into null.
        assertEquals("", legacy.getBackupPassword());
    }

    @Test
    void updateSourceDatabaseRewritesItsColumns() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addSourceDatabase(source("s1", "a1"));
        // The update starts from the stored row, so every column the test does not touch keeps the
        // value it was read with.
        SourceDatabase source = agents.getSourceDatabase("s1");
        source.setName("renamed");
        // The changed password has to be encrypted again on update and decrypted on the next read.
        source.setDbPassword("changed-pw");
        source.setDbPort(1600);
        source.setCompression(false);
        assertEquals(1, agents.updateSourceDatabase(source));
        SourceDatabase stored = agents.getSourceDatabase("s1");
        assertEquals("renamed", stored.getName());
        assertEquals("changed-pw", stored.getDbPassword());
        assertEquals(1600, stored.getDbPort());
        assertFalse(stored.isCompression());
        // The service name was not changed and still reads SVC-s1, so the update rewrites the
        // untouched columns with their read values.
        assertEquals("SVC-s1", stored.getDbService());
    }

    @Test
    void jsonColumnsReadBackWithTheirSecretsDecrypted() {
        agents.addAgent(agent("a1", "h1", 1));
        SourceDatabase source = source("s1", "a1");
        // The refresh schedule is a Jackson ObjectNode stored as JSON.
        ObjectNode schedule = ServerApp.getObjectMapper().createObjectNode().put("cron", "0 1 * * *");
        source.setRefreshSchedule(schedule);
        AWSParameters aws = new AWSParameters();
        // Each nested secret below is encrypted before the insert, and each must come back in
        // plain text. These cover AWS, Oracle RDS, MSSQL RDS, the Azure SAS token, XtraBackup,
        // MySQL RDS with its master and replica, and PostgreSQL source and staging.
        aws.setCredentialsAccessKeyId(encryptDbValueWithBackwardCompatibility("aws-id"));
        aws.setCredentialsSecretAccessKey(encryptDbValueWithBackwardCompatibility("aws-secret"));
        source.setAwsParameters(aws);
        OracleRdsParameters oracleRds = new OracleRdsParameters();
        oracleRds.setPassword(encryptDbValueWithBackwardCompatibility("ora-rds"));
        source.setOracleRdsParameters(oracleRds);
        // Empty parameter objects such as Oracle PITR, VDB refresh metadata and mirror only need
        // to come back non-null.
        source.setOraclePitrParameters(new OraclePitrParameters());
        MssqlRdsParameters mssqlRds = new MssqlRdsParameters();
        mssqlRds.setPassword(encryptDbValueWithBackwardCompatibility("mssql-rds"));
        source.setMssqlRdsParameters(mssqlRds);
        MssqlAzureParameters azure = new MssqlAzureParameters();
        azure.setSasToken(encryptDbValueWithBackwardCompatibility("sas"));
        source.setMssqlAzureParameters(azure);
        // Two empty PDB entries check that the list length survives the JSON round trip.
        source.setOraclePdbParameters(List.of(new OraclePdb(), new OraclePdb()));
        MysqlXtraBackupParameters xtra = new MysqlXtraBackupParameters();
        xtra.setPassword(encryptDbValueWithBackwardCompatibility("xtra"));
        xtra.setVdbPassword(encryptDbValueWithBackwardCompatibility("xtra-vdb"));
        source.setMysqlXtraBackupParameters(xtra);
        MysqlRdsParameters mysqlRds = new MysqlRdsParameters();
        mysqlRds.setDbPassword(encryptDbValueWithBackwardCompatibility("mysql"));
        mysqlRds.setVdbPassword(encryptDbValueWithBackwardCompatibility("mysql-vdb"));
        mysqlRds.setMasterConnectivityParameters(new MysqlRdsConnectivityParameters());
        mysqlRds.getMasterConnectivityParameters().setDbPassword(encryptDbValueWithBackwardCompatibility("master"));
        mysqlRds.setReplicaConnectivityParameters(new MysqlRdsConnectivityParameters());
        mysqlRds.getReplicaConnectivityParameters().setDbPassword(encryptDbValueWithBackwardCompatibility("replica"));
        source.setMysqlRdsParameters(mysqlRds);
        PgNativeBackupParameters pg = new PgNativeBackupParameters();
        pg.setSourceDbParameters(new PgNativeBackupParameters.SourceDbParameters());
        pg.getSourceDbParameters().setDbPassword(encryptDbValueWithBackwardCompatibility("pg"));
        pg.setStagingDbParameters(new PgNativeBackupParameters.StagingDbParameters());
        pg.getStagingDbParameters().setVdbPassword(encryptDbValueWithBackwardCompatibility("pg-staging"));
        source.setPgNativeBackupParameters(pg);
        source.setVdbRefreshMetadata(new VdbRefreshMetadata());
        source.setMirrorParameters(new MirrorParameters());
        agents.addSourceDatabase(source);

        SourceDatabase read = agents.getSourceDatabase("s1");
        // ObjectNode equality compares JSON content, so this checks the stored schedule, not
        // object identity.
        assertEquals(schedule, read.getRefreshSchedule());
        assertEquals(List.of("aws-id", "aws-secret"), List.of(read.getAwsParameters().getCredentialsAccessKeyId(),
                read.getAwsParameters().getCredentialsSecretAccessKey()));
        assertEquals("ora-rds", read.getOracleRdsParameters().getPassword());
        assertNotNull(read.getOraclePitrParameters());
        assertEquals("mssql-rds", read.getMssqlRdsParameters().getPassword());
        assertEquals("sas", read.getMssqlAzureParameters().getSasToken());
        // The two PDB entries come back as a list of two.
        assertEquals(2, read.getOraclePdbParameters().size());
        assertEquals(List.of("xtra", "xtra-vdb"), List.of(read.getMysqlXtraBackupParameters().getPassword(),
                read.getMysqlXtraBackupParameters().getVdbPassword()));
        MysqlRdsParameters readRds = read.getMysqlRdsParameters();
        assertEquals(List.of("mysql", "mysql-vdb", "master", "replica"), List.of(readRds.getDbPassword(),
                readRds.getVdbPassword(), readRds.getMasterConnectivityParameters().getDbPassword(),
                readRds.getReplicaConnectivityParameters().getDbPassword()));
        assertEquals("pg", read.getPgNativeBackupParameters().getSourceDbParameters().getDbPassword());
        assertEquals("pg-staging", read.getPgNativeBackupParameters().getStagingDbParameters().getVdbPassword());
        assertNotNull(read.getVdbRefreshMetadata());
        assertNotNull(read.getMirrorParameters());
    }

    @Test
    void mirrorStatusIsSetForOneSourceAndResetForAll() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addSourceDatabase(source("s1", "a1"));
        agents.addSourceDatabase(source("s2", "a1"));
        // The count 1 is the one source whose status was set.
        assertEquals(1, agents.updateSourceDatabaseMirrorStatus("s1", "MIRRORED"));
        assertEquals("MIRRORED", agents.getSourceDatabase("s1").getMirrorStatus());
        // Setting s1 leaves s2's status null.
        assertNull(agents.getSourceDatabase("s2").getMirrorStatus());
        // The reset reports 1 with two sources present, so it touches only s1, the row that had a
        // status.
        assertEquals(1, agents.resetAllSourceDatabaseMirrorStatuses());
        assertNull(agents.getSourceDatabase("s1").getMirrorStatus());
    }

    @Test
    void findSourcesByEachKey() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addAgent(agent("a2", "h2", 1));
        agents.addSourceDatabase(source("s1", "a1"));
        // s2 differs from the plain fixture by port 1522 and by iSCSI storage with a CHAP user and
        // password, which makes it the only match for the port and storage lookups below.
        SourceDatabase iscsi = source("s2", "a1");
        iscsi.setDbPort(1522);
        iscsi.setStorageType("ISCSI");
        iscsi.setStorageUser("chap");
        iscsi.setStoragePassword("chap-pw");
        agents.addSourceDatabase(iscsi);
        agents.addSourceDatabase(source("s3", "a2"));

        // All three sources come back in id order.
        assertEquals(List.of("s1", "s2", "s3"), ids(agents.getAllSourceDatabases(), SourceDatabase::getId));
        assertEquals(List.of("s1", "s3"), ids(agents.getSourceDatabasesByIds(List.of("s1", "s3")), SourceDatabase::getId));
        assertEquals(List.of("s1", "s2"), ids(agents.getSourceDatabasesByAgent("a1"), SourceDatabase::getId));
        // The lookup uses the fixture name db-s2.
        assertEquals("s2", agents.getSourceDatabaseByName("db-s2").getId());
        // Port 1522 alone tells s2 apart from s1 on host h1, the host of agent a1.
        assertEquals("s2", agents.getSourceDatabaseByHostPort("h1", 1522).getId());
        assertEquals("s1", agents.getSourceDatabaseByHostPortService("h1", 1521, "SVC-s1").getId());
        // The same service on host h2 finds nothing, because the source there, s3, has service
        // SVC-s3.
        assertNull(agents.getSourceDatabaseByHostPortService("h2", 1521, "SVC-s1"));
        assertEquals("s3", agents.getSourceDatabaseByHostPortOrasid("h2", 1521, "SID-s3").getId());
        // The fourth argument is matched against the value the fixture gives as SID-s1.
        assertEquals("s1", agents.getSourceDatabaseByHostPortInstanceNameDbName("h1", 1521, "INST-s1", "SID-s1").getId());
        // Pairing s1's instance with s3's SID finds nothing, so both keys must match on the same
        // row.
        assertNull(agents.getSourceDatabaseByHostPortInstanceNameDbName("h1", 1521, "INST-s1", "SID-s3"));
        // Only s2 has iSCSI storage with CHAP credentials, and its storage password comes back
        // decrypted.
        List<SourceDatabase> withIscsi = agents.getSourceDatabasesWithIscsiStorageSecurity();
        assertEquals(List.of("s2"), ids(withIscsi, SourceDatabase::getId));
        assertEquals("chap-pw", withIscsi.get(0).getStoragePassword());
    }

    @Test
    void deletingSourcesRemovesOnlyTheirGrants() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addSourceDatabase(source("s1", "a1"));
        agents.addSourceDatabase(source("s2", "a1"));
        grant("roles_srcdbs", "r1", "s1");
        grant("roles_srcdbs", "r1", "s2");
        // The roles_volumes row reuses the id s1, so the test can show that deleting the source
        // leaves grants in other tables alone.
        grant("roles_volumes", "r1", "s1");
        assertEquals(1, agents.deleteSourceDatabase("s1"));
        assertEquals(List.of("s2"), ids(agents.getAllSourceDatabases(), SourceDatabase::getId));
        // Only the s1 grant is removed from roles_srcdbs.
        assertEquals(List.of("s2"), grantedIds("roles_srcdbs"));
        // The roles_volumes row with the same id s1 survives.
        assertEquals(List.of("s1"), grantedIds("roles_volumes"));
        // The count 1 is s2, the only source left.
        assertEquals(1, agents.deleteAllSourceDatabases());
        assertTrue(grantedIds("roles_srcdbs").isEmpty());
        // Deleting all sources does not cascade up to the agent.
        assertNotNull(agents.getAgent("a1"));
    }

    @Test
    void sourceDetailsListGrantedSourcesWithGiVolumeAndAccess() {
        agents.addAgent(agent("a1", "h1", 1));
        agents.addSourceDatabase(source("s1", "a1"));
        agents.addSourceDatabase(source("s2", "a1"));
        volumes.addVolume(volume("g1", "s1", "GI_LIVE"));
        // Both volumes hang under s1, but only g1 has a GI type. The clone c1 must not appear as
        // the source's GI volume.
        volumes.addVolume(volume("c1", "s1", "CLONE"));
        grant("roles_srcdbs", "r1", "s1");
        // Role r1 is granted both s1 and its GI volume g1. Role r3 is granted only s1, which
        // separates source access from GI access.
        grant("roles_volumes", "r1", "g1");
        grant("roles_srcdbs", "r2", "s2");
        grant("roles_srcdbs", "r3", "s1");
        addUserToRole("u1", "r1");
        addUserToRole("u2", "r2");

        // Each entry reads id:giName:giAccess. For r1, s1's GI volume is named name g1 and access
        // is true because r1 also holds g1.
        assertDetails(agents.getSourceDetailsByRoleId("r1"), "s1:name g1:true");
        // Role r3 sees s1 and its GI name, but access is false because r3 holds no grant on g1.
        assertDetails(agents.getSourceDetailsByRoleId("r3"), "s1:name g1:false");
        // A user gets the details of the roles they belong to, here r1 for u1.
        assertDetails(agents.getSourceDetailsByUserId("u1"), "s1:name g1:true");
        // s2 has no GI volume, so its GI name is null and access is false.
        assertDetails(agents.getSourceDetailsByUserId("u2"), "s2:null:false");
        // The unfiltered list reports each source once, with the same GI name and access as for
        // r1.
        assertDetails(agents.getSourceDetails(), "s1:name g1:true", "s2:null:false");
    }

    /**
     * The lines are sorted before comparing, so the expected values may be given in any order.
     */
    private static void assertDetails(List<SourceDetails4Role> details, String... expected) {
        assertEquals(List.of(expected), details.stream()
                .map(d -> d.getId() + ":" + d.getGiName() + ":" + d.isGiAccess()).sorted().toList());
    }
}
