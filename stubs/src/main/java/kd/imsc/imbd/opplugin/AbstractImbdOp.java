// Stand-in for the base class AbstractImbdOp of another application of the same maker: an operation plug-in.
package kd.imsc.imbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class AbstractImbdOp extends AbstractOperationServicePlugIn {
}
