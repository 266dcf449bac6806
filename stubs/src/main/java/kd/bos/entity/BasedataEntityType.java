// Stand-in for the host platform's BasedataEntityType: the type of a basedata entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The class names of the type's basedata controllers (none in the stand-in's layouts). */
    public java.util.List<String> getBasedataControllersProp() {
        return new java.util.ArrayList<>();
    }
}
