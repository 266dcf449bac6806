// Stand-in for the base class AbstractImbdOp of another application of the same maker: an operation plug-in;
// operateOption is the operation's option.
package kd.imsc.imbd.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class AbstractImbdOp extends AbstractOperationServicePlugIn {
    protected OperateOption operateOption = getOption();

    @Override
    public void setOption(OperateOption option) {
        super.setOption(option);
        operateOption = option;
    }
}
