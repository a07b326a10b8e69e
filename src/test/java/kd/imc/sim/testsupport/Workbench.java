package kd.imc.sim.testsupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostView;

/**
 * The invoicing workbench's form as the launcher drives it: its custom-control events, what its control was sent,
 * and the form carried on to a later run with its page cache.
 */
public final class Workbench {

    public static final String FORM = "sim_allebill_workbench";

    private Workbench() {
    }

    /** A custom-control event; args is the JSON of its arguments (text, object or null). */
    public static String event(String name, String args) {
        return "{\"key\":\"customcontrolap\",\"eventName\":\"" + name + "\",\"eventArgs\":" + args + "}";
    }

    /** The form of the last run's first view. */
    public static HostView view(HostRun host) {
        return host.outcome().getViews().get(0);
    }

    /** The workbench form as the last run left it, page cache included, to go on with in the next run. */
    public static String continued(HostRun host) {
        return "{\"form\":\"" + FORM + "\",\"pageCache\":" + JSON.toJSONString(view(host).getPageCacheValues()) + "}";
    }

    /** What the custom control was sent for the event the last time, null when nothing was. */
    public static JSONObject sent(HostView view, String eventKey) {
        JSONObject found = null;
        for (String line : view.getRecords()) {
            if (line.startsWith("bind customcontrolap: ")) {
                JSONObject message = JSON.parseObject(line.substring("bind customcontrolap: ".length()));
                found = eventKey.equals(message.getString("eventKey")) ? message : found;
            }
        }
        return found;
    }
}
