package com.valnetra.server.enums;

/**
 * State of a VDB volume as reported by VolumeDao.getAllVdbsWithStatus.
 */
public enum VdbStatus {
    UP,
    STOPPED,
    ERROR
}
