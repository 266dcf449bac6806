/*
 * Checks CommonUtils helpers on SQL placeholders and emptiness, and on OperationResult. For
 * results they cover messages per entity, a text of the error details, and the dropping of
 * entities that failed in a batch while the batch's errors are merged into a running total. Two
 * builders make the inputs: error gives an Error-level info with a pk and a message, and obj gives
 * a DynamicObject that holds only an id.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

class CommonUtilsTest {

    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pk);
        info.setMessage(message);
        return info;
    }

    private static DynamicObject obj(long id) {
        DynamicObject o = new DynamicObject(new DynamicObjectType("t"));
        o.set("id", id);
        return o;
    }

    @Test
    void sqlInPlaceholdersAndEmptiness() {
        // The placeholders come with a leading space and one "?" per count, so 3 gives " (?,?,?)".
        assertEquals(" (?,?,?)", CommonUtils.getSqlInStr(3));
        assertEquals(" (?)", CommonUtils.getSqlInStr(1));
        assertTrue(CommonUtils.isNull(""));
        assertTrue(CommonUtils.isNull(new ArrayList<>()));
        assertTrue(CommonUtils.isNull(Collections.emptyMap()));
        assertTrue(CommonUtils.isNull(new Object[0]));
        // A whitespace string and the number zero do not count as empty.
        assertFalse(CommonUtils.isNull(" "));
        assertFalse(CommonUtils.isNull(0));
    }

    @Test
    void operationMessagesPerEntity() {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage("failed");
        // Pk 2 fails with message "a", an error with no pk carries "b", and pk 1 is recorded as a
        // success.
        result.addErrorInfo(error(2L, "a"));
        result.addErrorInfo(error(null, "b"));
        result.getSuccessPkIds().add(1L);
        // messages of the entity's pk and of no pk are numbered; a successful entity gets ""
        assertEquals(Arrays.asList("", "1. a;2. b"),
                CommonUtils.buildOperationResultMessage(result, new DynamicObject[] {obj(1L), obj(2L)}));
        // The detail is the overall message followed by each error message, each ending in a
        // newline.
        assertEquals("failed\na\nb\n", CommonUtils.getErrDetail(result));

        OperationResult onlyOther = new OperationResult();
        onlyOther.setMessage("overall");
        onlyOther.addErrorInfo(error(9L, "x"));
        // A single pk that no error names gets the overall message, and a null pk gets null.
        assertEquals("overall", CommonUtils.buildOperationResultMessage(onlyOther, (Object) 1L));
        assertNull(CommonUtils.buildOperationResultMessage(onlyOther, (Object) null));
    }

    @Test
    void failedEntitiesAreDroppedAndResultsMerged() {
        OperationResult total = new OperationResult();
        OperationResult batch = new OperationResult();
        batch.addErrorInfo(error(2L, "bad"));
        // The batch's error on pk 2 removes that entity, and the other two keep their order.
        List<DynamicObject> kept = CommonUtils.getOperateSuccessDynObjList(total, batch,
                Arrays.asList(obj(1L), obj(2L), obj(3L)));
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(kept.get(0).getPkValue(), kept.get(1).getPkValue()));
        assertEquals(2, kept.size());
        // The batch's one error is added to the total.
        assertEquals(1, total.getAllErrorOrValidateInfo().size());
    }
}
