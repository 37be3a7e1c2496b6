package com.valnetra.server.dao;

import java.util.List;

/**
 * The agent operations every agent DAO offers; SrcAgentDao implements them for GiAgent.
 */
public interface AbstractAgentDao<T> {
    int addAgent(T agent);

    int updateAgent(T agent);

    List<T> getAllAgents();

    T getAgent(String agentId);

    int deleteAgent(String agentId);

    int deleteAllAgents();
}
