package com.valnetra.server.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One named advanced parameter of a volume (row of advanced_params).
 */
@Getter
@Setter
public class VolumeAdvancedParameter {
    private String volumeId;
    private String name;
    private String value;

    public VolumeAdvancedParameter(String volumeId, String name, String value) {
        this.volumeId = volumeId;
        this.name = name;
        this.value = value;
    }
}
