/*
 * Base class for DAO tests. Before each test it opens a fresh in-memory database through
 * ServerApp.openDatabase and takes on-demand DAOs the way a caller does. It offers raw-SQL helpers
 * for writing and reading grants, users and roles that the DAOs do not manage. It also offers
 * factories that build agents, sources, volumes, snapshots and VDBs with fields derived from their
 * ids, so assertions can predict values.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.GiAgent;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Vdb;
import com.valnetra.server.model.Volume;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeEach;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Opens a new in-memory database for each test through ServerApp.openDatabase, with the DAOs as a
 * caller takes them, and builds the rows the tests store.
 */
abstract class DaoTestSupport {
    protected String url;
    protected Jdbi jdbi;
    protected SrcAgentDao agents;
    protected VolumeDao volumes;

    @BeforeEach
    void openDatabase() {
        // A random UUID gives every test its own database; DB_CLOSE_DELAY=-1 keeps the data
        // between the on-demand calls, each of which opens its own connection.
        url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        jdbi = ServerApp.openDatabase(url);
        agents = jdbi.onDemand(SrcAgentDao.class);
        volumes = jdbi.onDemand(VolumeDao.class);
    }

    protected void sql(String sql, Object... args) {
        jdbi.useHandle(handle -> handle.execute(sql, args));
    }

    protected String queryString(String sql, Object... args) {
        // Returns null when the query finds no row.
        return jdbi.withHandle(handle -> handle.select(sql, args).mapTo(String.class).findOne().orElse(null));
    }

    /** Grants id to role in one of the ROLES_* tables, creating the role. */
    protected void grant(String grantTable, String role, String id) {
        // MERGE on id makes the role insert idempotent; the grant tables have no key, so granting
        // the same id twice stores two rows.
        sql("MERGE INTO roles KEY (id) VALUES (?)", role);
        sql("INSERT INTO " + grantTable + " (role_id, " + grantColumn(grantTable) + ") VALUES (?, ?)", role, id);
    }

    protected void addUserToRole(String user, String role) {
        sql("MERGE INTO users KEY (id) VALUES (?)", user);
        sql("MERGE INTO roles KEY (id) VALUES (?)", role);
        sql("INSERT INTO roles_users (role_id, user_id) VALUES (?, ?)", role, user);
    }

    protected List<String> grantedIds(String grantTable) {
        // ORDER BY 1 sorts on the id column, so results compare in a fixed order.
        return jdbi.withHandle(handle -> handle.select("SELECT " + grantColumn(grantTable) + " FROM " + grantTable
                + " ORDER BY 1").mapTo(String.class).list());
    }

    private static String grantColumn(String grantTable) {
        // Expects lower-case table names; any name that matches neither case, roles_shares
        // included, maps to snapshot_id.
        switch (grantTable) {
            case "roles_volumes": return "volume_id";
            case "roles_srcdbs": return "src_db_id";
            default: return "snapshot_id";
        }
    }

    protected static <T> List<String> ids(List<T> items, Function<T, String> id) {
        // Sorted so that a test compares ids no matter what order a query returns them in.
        return items.stream().map(id).sorted().collect(Collectors.toList());
    }

    protected static Timestamp at(int minute) {
        // Offsets a fixed base time by whole minutes; at(5) is 5 × 60000 = 300000 ms after the
        // base.
        return new Timestamp(Timestamp.valueOf("2026-01-01 10:00:00").getTime() + minute * 60_000L);
    }

    protected static GiAgent agent(String id, String host, int port) {
        return new GiAgent(id, host, port, "https", new AgentOS(), "", "agent " + id, "desc " + id, "rw",
                new AgentProperties());
    }

    protected static SourceDatabase source(String id, String agentId) {
        // Values derive from the id: source("s1", "a1") has name db-s1, password pw-s1, service
        // SVC-s1, SID SID-s1 and instance INST-s1.
        return new SourceDatabase(id, agentId, "db-" + id, "desc " + id, "19c", "system", "pw-" + id, null, null,
                null, null, 1521, "SVC-" + id, "oracle", "SID-" + id, "/u01", "INST-" + id, "/backup", true, "LIVE",
                2, true, false, false, null, false);
    }

    protected static Volume volume(String id, String parentId, String type) {
        // updatedAt and createdAt both come from at(0), so volumes built here share one timestamp.
        Volume volume = new Volume(id, parentId, type, "name " + id, "desc " + id, at(0), "/src/" + id,
                "/dst/" + id, 60, null, null, null, 0, null, null, false, -1, null, false);
        volume.setCreatedAt(at(0));
        return volume;
    }

    protected static Snapshot snapshot(String id, String parentId, int minute) {
        Snapshot snapshot = new Snapshot(id, parentId, "name " + id, "desc " + id, "/snap/" + id);
        snapshot.setCreatedAt(at(minute));
        // Both snapshot times use the same minute, so ordering by either column gives the same
        // sequence.
        snapshot.setCreatedAtDbTimestamp(at(minute));
        return snapshot;
    }

    protected static Vdb vdb(String id, String volumeId) {
        return new Vdb(id, volumeId, "vdb " + id, "desc " + id, at(0), "home1", "SID" + id, "INST" + id, 1521,
                "sfx", "2026-01-01T09:00");
    }
}
