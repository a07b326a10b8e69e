/* Stand-in for the host platform's background task base: the task reports progress and a result to its job. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private final List<String> progress = new ArrayList<>();
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String description, Map<String, Object> data) {
        progress.add(percent + "% " + description);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    /** The progress lines reported so far. */
    public List<String> getProgress() {
        return progress;
    }

    /** The result the task handed back to its job (what the job form returns to its caller). */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
