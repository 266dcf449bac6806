// Stand-in for the host platform's LinkSetElement: an entity's link tracking table.
package kd.bos.entity;

public class LinkSetElement {
    private final String trackerTable;

    public LinkSetElement(String trackerTable) {
        this.trackerTable = trackerTable;
    }

    public String getTrackerTable() {
        return trackerTable;
    }
}
