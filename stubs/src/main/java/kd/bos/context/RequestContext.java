// Stand-in for the host platform's RequestContext: who and where the current request runs (one context for
// the run).
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final RequestContext MAIN = new RequestContext();

    private final long currUserId = 1L;
    private final long orgId = 1L;
    private final String tenantId = "standin";
    private final String accountId = "standin";
    private final String traceId = "standin";
    private final String globalSessionId = "standin-session";
    private final String client = "web";
    private final String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        return MAIN;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClient() {
        return client;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
