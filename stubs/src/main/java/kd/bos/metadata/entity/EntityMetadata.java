// Stand-in for the host platform's EntityMetadata: the entity of a form's layout.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final MainEntityType entityType;

    public EntityMetadata(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
