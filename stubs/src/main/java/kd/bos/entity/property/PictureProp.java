// Stand-in for the host platform's PictureProp: a picture property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PictureProp extends DynamicSimpleProperty {
}
