// Stand-in for the host platform's FilterFieldBuildOption: how filter columns are built.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    private boolean compatibleProductMode;

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
