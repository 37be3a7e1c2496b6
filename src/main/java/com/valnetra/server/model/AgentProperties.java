package com.valnetra.server.model;

/**
 * Properties of an agent.
 * No caller names a member of it yet; it is stored and read back as JSON.
 */
public class AgentProperties {
}
