package com.valnetra.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valnetra.server.dao.RoleDao;
import com.valnetra.server.dao.SrcAgentDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.dao.functions.JsonTransformer;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;

/**
 * Entry point of the persistence layer: joins the DAOs to a database and holds the Jackson mapper
 * they share.
 */
public class ServerApp {
    // The parameter beans with no members yet (AgentOS, OraclePitrParameters, ...) serialize as {}.
    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * Opens the database at jdbcUrl and creates what the DAOs need, keeping what is already there:
     * the role tables, then the tables, triggers and SQL functions of SrcAgentDao and VolumeDao.
     * Each on-demand DAO call opens its own connection, so an in-memory URL needs
     * ;DB_CLOSE_DELAY=-1 to keep the data between calls. VALUE, a column of advanced_params, is a
     * keyword of H2 2.x, so every connection is opened with NON_KEYWORDS=VALUE.
     */
    public static Jdbi openDatabase(String jdbcUrl) {
        Jdbi jdbi = Jdbi.create(jdbcUrl + ";NON_KEYWORDS=VALUE");
        jdbi.installPlugin(new SqlObjectPlugin());
        jdbi.registerArgument(new JsonTransformer());
        jdbi.useExtension(RoleDao.class, RoleDao::createTables);
        jdbi.useExtension(SrcAgentDao.class, SrcAgentDao::createTables);
        jdbi.useExtension(VolumeDao.class, VolumeDao::createTables);
        return jdbi;
    }
}
