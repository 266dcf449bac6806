// Stand-in for the host platform's IBasedataController: a basedata type's controller that limits its lists.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {
    void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e);
}
