package com.valnetra.server.model.representation;

import lombok.Getter;
import lombok.Setter;

/**
 * A source granted to a role or user, with the name of its GI volume and whether that volume is
 * granted too.
 */
@Getter
@Setter
public class SourceDetails4Role {
    private String id;
    private String name;
    private String description;
    private String giName;
    private boolean giAccess;

    public SourceDetails4Role(String id, String name, String description, String giName, boolean giAccess) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.giName = giName;
        this.giAccess = giAccess;
    }
}
