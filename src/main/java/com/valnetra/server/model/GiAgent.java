package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * An agent (row of gi_agents) with the source databases attached to it. The os column is bound
 * from agentOs; version is not stored.
 */
@Getter
@Setter
public class GiAgent {
    private String id;
    private String host;
    private int port;
    private String protocol;
    private AgentOS agentOs;
    private String version;
    private String name;
    private String description;
    private String mountOpt;
    private AgentProperties properties;
    private String mirrorStatus;
    private List<SourceDatabase> sourceDatabases = new ArrayList<>();

    public GiAgent(String id, String host, int port, String protocol, AgentOS agentOs, String version,
                   String name, String description, String mountOpt, AgentProperties properties) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.agentOs = agentOs;
        this.version = version;
        this.name = name;
        this.description = description;
        this.mountOpt = mountOpt;
        this.properties = properties;
    }
}
