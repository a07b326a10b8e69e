/* Stand-in for the host platform's request context: the user and org of the run, from the data folder's settings. */
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();
    private static final String TRACE_ID = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return INSTANCE;
    }

    private JSONObject settings() {
        return DataStore.get().getSettings();
    }

    public long getCurrUserId() {
        Long userId = settings().getLong("userId");
        return userId == null ? 0L : userId;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    /** One id per run of the launcher. */
    public String getTraceId() {
        return TRACE_ID;
    }

    /** One session per run of the launcher. */
    public String getGlobalSessionId() {
        return TRACE_ID;
    }

    public String getUserName() {
        String userName = settings().getString("userName");
        return userName == null ? getUserId() : userName;
    }

    /** The context is one per run, so there is nothing to copy. */
    public static RequestContext copyAndSet(RequestContext context) {
        return INSTANCE;
    }

    public long getOrgId() {
        Long orgId = settings().getLong("orgId");
        return orgId == null ? 0L : orgId;
    }
}
