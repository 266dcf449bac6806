// Stand-in for the host platform's OrgTreeParam: which org view's tree to build.
package kd.bos.org.model;

public class OrgTreeParam {
    private String orgViewNumber;
    private OrgTreeBuildType treeBuildType;

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
