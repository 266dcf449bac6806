// Stand-in for the host platform's AbstractValidator: checks the objects of an operation before it
// runs; error messages stop it.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final List<IOperateInfo> messages = new ArrayList<>();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public List<IOperateInfo> getMessages() {
        return messages;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String msg) {
        addMessage(entity, null, msg, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String msg) {
        addMessage(entity, null, msg, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String title, String msg, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("validate", level,
                entity == null ? null : entity.getDataEntity().getPkValue());
        info.setTitle(title);
        info.setMessage(msg);
        messages.add(info);
    }
}
