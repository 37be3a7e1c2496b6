/*
 * Jdbi SQL-object interface for the role and user tables that the other DAOs' grant queries join:
 * roles, users, the users of each role, and the volumes, source databases and snapshots (shares)
 * granted to each role. Callers write the grants with plain SQL; the delete triggers of
 * SrcAgentDao and VolumeDao remove the grants of deleted rows.
 */
package com.valnetra.server.dao;

import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface RoleDao {
    String CREATE_TABLE_ROLES = "CREATE TABLE IF NOT EXISTS roles (" +
            "id       VARCHAR(50) PRIMARY KEY NOT NULL); ";
    String CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS users (" +
            "id       VARCHAR(50) PRIMARY KEY NOT NULL); ";
    String CREATE_TABLE_ROLES_USERS = "CREATE TABLE IF NOT EXISTS roles_users (" +
            "role_id  VARCHAR(50) NOT NULL, " +
            "user_id  VARCHAR(50) NOT NULL); ";
    String CREATE_TABLE_ROLES_VOLUMES = "CREATE TABLE IF NOT EXISTS roles_volumes (" +
            "role_id    VARCHAR(50) NOT NULL, " +
            "volume_id  VARCHAR(50) NOT NULL); ";
    String CREATE_TABLE_ROLES_SRCDBS = "CREATE TABLE IF NOT EXISTS roles_srcdbs (" +
            "role_id    VARCHAR(50) NOT NULL, " +
            "src_db_id  VARCHAR(50) NOT NULL); ";
    String CREATE_TABLE_ROLES_SHARES = "CREATE TABLE IF NOT EXISTS roles_shares (" +
            "role_id      VARCHAR(50) NOT NULL, " +
            "snapshot_id  VARCHAR(50) NOT NULL); ";

    /**
     * Every statement is IF NOT EXISTS, so the call can be repeated on each start.
     */
    @SqlUpdate(CREATE_TABLE_ROLES + CREATE_TABLE_USERS + CREATE_TABLE_ROLES_USERS +
            CREATE_TABLE_ROLES_VOLUMES + CREATE_TABLE_ROLES_SRCDBS + CREATE_TABLE_ROLES_SHARES)
    void createTables();
}
