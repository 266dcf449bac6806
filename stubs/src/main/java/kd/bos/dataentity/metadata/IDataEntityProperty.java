// Stand-in for the host platform's entity property description.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    default Object getValue(kd.bos.dataentity.entity.DynamicObject obj) {
        return obj.get(getName());
    }

    default void setValue(kd.bos.dataentity.entity.DynamicObject obj, Object value) {
        obj.set(getName(), value);
    }
}
