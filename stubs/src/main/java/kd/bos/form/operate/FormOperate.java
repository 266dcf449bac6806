// Stand-in for the host platform's FormOperate: an operation invoked on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    /** The selected rows of the list the operation runs on (empty on other forms). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return getView() instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) getView()).getSelectedRows()
                : new kd.bos.entity.datamodel.ListSelectedRowCollection();
    }

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
