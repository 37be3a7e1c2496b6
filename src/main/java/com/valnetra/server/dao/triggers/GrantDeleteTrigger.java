package com.valnetra.server.dao.triggers;

import org.h2.api.Trigger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Row-level H2 AFTER DELETE trigger that deletes the grants pointing at the deleted row, whose id
 * is the row's first column.
 */
abstract class GrantDeleteTrigger implements Trigger {
    private final String deleteGrants;

    GrantDeleteTrigger(String grantTable, String idColumn) {
        deleteGrants = "DELETE FROM " + grantTable + " WHERE " + idColumn + " = ?";
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(deleteGrants)) {
            statement.setObject(1, oldRow[0]);
            statement.executeUpdate();
        }
    }
}
