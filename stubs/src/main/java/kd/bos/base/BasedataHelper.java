// Stand-in for the host platform's BasedataHelper: creates a basedata type's controllers by class name.
package kd.bos.base;

import java.util.ArrayList;
import java.util.List;

import standin.Forms;

public class BasedataHelper {
    private BasedataHelper() {
    }

    public static List<IBasedataController> createPlugin(List<String> classNames) {
        List<IBasedataController> list = new ArrayList<>();
        for (String name : classNames) {
            list.add((IBasedataController) Forms.newInstance(name));
        }
        return list;
    }
}
