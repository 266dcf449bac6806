// Stand-in for the host platform's JobInfo: a background job (task class, name, app and parameters).
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private kd.bos.lang.Lang runByLang;
    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private JobType jobType;
    private long runByUserId;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByLang(kd.bos.lang.Lang lang) {
        this.runByLang = lang;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
