// Stand-in for the host platform's EntityType: an entity (header or entry) type.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private String appId;
    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The app the entity belongs to (layout "app"). */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity's name (layout "name"; else its number). */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(getName());
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
