// Stand-in for the host platform's EntityMetadataCache: an entity's type, from the form layouts.
package kd.bos.entity;

import standin.Layouts;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Layouts.entityType(entityNumber);
    }
}
