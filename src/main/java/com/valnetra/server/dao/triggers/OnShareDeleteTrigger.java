package com.valnetra.server.dao.triggers;

/**
 * Removes the ROLES_SHARES grants of a deleted snapshot (a share).
 */
public class OnShareDeleteTrigger extends GrantDeleteTrigger {
    public OnShareDeleteTrigger() {
        super("ROLES_SHARES", "snapshot_id");
    }
}
