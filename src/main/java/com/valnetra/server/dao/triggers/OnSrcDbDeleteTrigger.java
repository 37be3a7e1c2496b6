package com.valnetra.server.dao.triggers;

/**
 * Removes the ROLES_SRCDBS grants of a deleted source database.
 */
public class OnSrcDbDeleteTrigger extends GrantDeleteTrigger {
    public OnSrcDbDeleteTrigger() {
        super("ROLES_SRCDBS", "src_db_id");
    }
}
