// Stand-in for the host platform's BasedataEntityType: the type of a basedata entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
