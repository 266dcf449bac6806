// Stand-in for the host platform's EntityMetadataCache: entity types from the form layouts (standin.Layouts).
package kd.bos.entity;

import standin.Layouts;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Layouts.entityType(entityNumber);
    }

    /** The entity's link tracking: its tracker table is the entity table's name with _tc. */
    public static LinkSetElement getLinkSet(String entityNumber) {
        String table = getDataEntityType(entityNumber).getAlias();
        return new LinkSetElement(table == null ? null : table + "_tc");
    }
}
