// Stand-in for the host platform's BaseDataCustomControllerEvent: the filters basedata controllers add to a list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
