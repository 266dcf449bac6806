// Stand-in for the host platform's BasedataEntityType: the type of a basedata entity, with the class names of
// its basedata controllers (plug-ins that add core filters to its lists).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class BasedataEntityType extends MainEntityType {
    private final List<String> basedataControllers = new ArrayList<>();

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public List<String> getBasedataControllersProp() {
        return basedataControllers;
    }
}
