// Stand-in for the host platform's RequestContext: who and where the current request runs
// (one context for the run; a thread may carry its own copy).
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static volatile RequestContext main = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String tenantId = "standin";
    private String accountId = "standin";
    private String traceId = java.util.UUID.randomUUID().toString().replace("-", "");
    private String globalSessionId = "standin-session";
    private String client = "web";
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : main;
    }

    /** Sets the current thread's context. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** Starts the run's context over (a reset). */
    public static void reset() {
        main = new RequestContext();
        CURRENT.remove();
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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
