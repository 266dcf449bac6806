// Stand-in for the host platform's IDataModelChangeListener: told when a field's value changes and before
// entry rows are deleted.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }
}
