package com.valnetra.server.model;

/**
 * Operating system of an agent, kept as JSON in gi_agents.os.
 * No caller names a member of it yet; it is stored and read back as JSON.
 */
public class AgentOS {
}
