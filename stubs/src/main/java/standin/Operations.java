// The stand-in's operation service: runs an operation of an entity on its objects as the platform
// does: the op plug-ins the entity's layout names ("operations": {key: [classes]}; a validator class there
// is bound to the operation as the host's metadata binds one; a form id instead: the operation shows that
// form, modal), onPreparePropertys,
// onAddValidators, the validators (errors stop it), beforeExecuteOperationTransaction, the write on the
// store (save, submit, audit, unsubmit, unaudit, enable, disable, delete; a new bill gets its creator and
// createtime), endOperationTransaction
// (a failure there undoes the write), afterExecuteOperationTransaction. An operation key of another type
// names it in the layout's "opTypes" ({key: "delete"}); an "exportlist" prints the rows it exports.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public final class Operations {
    private static final List<String> WRITES = Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit",
            "enable", "disable", "delete");

    private Operations() {
    }

    /** Whether a form's operation does anything: a write on an entity with a table, or op plug-ins. */
    public static boolean runs(String entity, String key) {
        JSONObject layout = Layouts.layout(entity);
        String type = type(layout, key);
        return layout != null && (WRITES.contains(type) && layout.containsKey("table") || plugins(layout, key) != null
                || "exportlist".equals(type));
    }

    private static String type(JSONObject layout, String key) {
        JSONObject types = layout == null ? null : layout.getJSONObject("opTypes");
        return types != null && types.containsKey(key) ? types.getString(key) : key;
    }

    private static JSONArray plugins(JSONObject layout, String key) {
        JSONObject ops = layout == null ? null : layout.getJSONObject("operations");
        return ops == null || !(ops.get(key) instanceof JSONArray) ? null : ops.getJSONArray(key);
    }

    /** The form a show-form operation opens ("operations": {key: "formId"}), or null. */
    public static String form(String entity, String key) {
        JSONObject layout = Layouts.layout(entity);
        JSONObject ops = layout == null ? null : layout.getJSONObject("operations");
        return ops != null && ops.get(key) instanceof String ? ops.getString(key) : null;
    }

    /** Runs an operation on stored objects given by id. */
    public static OperationResult run(String key, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.get(entity, id);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return run(key, entity, objs.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult run(String key, String entity, DynamicObject[] objs, OperateOption option) {
        option = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = plugins(Layouts.layout(entity), key);
        List<AbstractValidator> bound = new ArrayList<>();
        for (Object name : names == null ? new JSONArray() : names) {
            Object instance = Forms.newInstance(name.toString());
            if (instance instanceof AbstractValidator) {
                bound.add((AbstractValidator) instance);
                continue;
            }
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) instance;
            p.setOperationResult(result);
            p.setOption(option);
            p.setOperateKey(key);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        bound.forEach(validators::addValidator);
        if (!"true".equals(option.getVariableValue("ignoreValidation", "false"))) {
            ExtendedDataEntity[] entities = new ExtendedDataEntity[objs.length];
            for (int i = 0; i < objs.length; i++) {
                entities[i] = new ExtendedDataEntity(objs[i]);
            }
            for (AbstractValidator v : validators.getValidators()) {
                v.setDataEntities(entities);
                v.setEntityKey(entity);
                v.setOperateKey(key);
                v.setOption(option);
                v.validate();
                for (IOperateInfo info : v.getMessages()) {
                    if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                        result.addErrorInfo(info);
                    } else {
                        result.getAllErrorOrValidateInfo().add(info);
                    }
                }
            }
            if (!result.isSuccess()) {
                return result;
            }
        }
        BeforeOperationArgs before = new BeforeOperationArgs(objs);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        DynamicObject[] old = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            old[i] = objs[i].getPkValue() == null ? null : Store.get(entity, objs[i].getPkValue());
        }
        write(type(Layouts.layout(entity), key), entity, objs);
        // The platform runs the write and endOperationTransaction in one database transaction,
        // which an exception rolls back. Here the catch below undoes the write by hand: each
        // object that was in the store before the write is saved back from the copy read then. An
        // object that was new is deleted, unless the operation was a delete.
        try {
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(objs);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException e) {
            for (int i = 0; i < objs.length; i++) {
                if (old[i] != null) {
                    Store.save(old[i]);
                } else if (!"delete".equals(type(Layouts.layout(entity), key)) && objs[i].getPkValue() != null) {
                    Store.delete(entity, objs[i].getPkValue());
                }
            }
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        if (result.isSuccess()) {
            for (DynamicObject obj : objs) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        AfterOperationArgs after = new AfterOperationArgs(objs);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static void write(String key, String entity, DynamicObject[] objs) {
        if ("exportlist".equals(key)) {
            for (DynamicObject obj : objs) {
                Forms.print("  export " + entity + " " + obj.getPkValue()
                        + " " + (obj.get("billno") != null ? obj.get("billno") : obj.get("number")));
            }
        }
        if (!WRITES.contains(key)) {
            return;
        }
        if ("delete".equals(key)) {
            for (DynamicObject obj : objs) {
                Store.delete(entity, obj.getPkValue());
            }
            return;
        }
        String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C"
                : key.startsWith("un") ? "A" : null;
        for (DynamicObject obj : objs) {
            String field = status != null ? (obj.containsProperty("billstatus") ? "billstatus" : "status") : "enable";
            Object value = status != null ? status : "enable".equals(key) ? "1" : "0";
            if (!"save".equals(key)) {
                obj.set(field, value);
            }
            DynamicObject stored = Store.table(entity).get(Values.key(obj.getPkValue()));
            if (stored == null && obj.containsProperty("creator") && Values.emptyId(obj.get("creator"))) {
                // a new bill is saved as the current user's, now
                obj.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
                obj.set("createtime", new java.util.Date());
            }
            if ("save".equals(key) || "submit".equals(key) || stored == null) {
                Store.save(obj);
            } else {
                // a status operation writes only the status of the stored object
                stored.set(field, value);
            }
        }
    }
}
