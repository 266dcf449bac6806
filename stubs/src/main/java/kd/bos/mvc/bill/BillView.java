// Stand-in for the host platform's BillView: the edit form of a bill or base data, new or loaded by pk.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(String formId, FormShowParameter parameter, JSONObject layout, FormView parent) {
        super(formId, parameter, layout, parent);
    }
}
