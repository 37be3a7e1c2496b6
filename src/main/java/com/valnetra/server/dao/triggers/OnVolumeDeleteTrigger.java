package com.valnetra.server.dao.triggers;

/**
 * Removes the ROLES_VOLUMES grants of a deleted volume.
 */
public class OnVolumeDeleteTrigger extends GrantDeleteTrigger {
    public OnVolumeDeleteTrigger() {
        super("ROLES_VOLUMES", "volume_id");
    }
}
