// Stand-in for the host platform's IOperateInfo: one message of an operation for one object.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();

    ErrorLevel getLevel();
}
