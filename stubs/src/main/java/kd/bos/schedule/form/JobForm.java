/*
 * Stand-in for the host platform's job form: dispatching runs the named task class at once in this process,
 * then hands the task's result to the caller's close callback, as the job form does when it closes.
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.HostView;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    public static void dispatch(JobFormInfo formInfo, IFormView view) {
        String className = formInfo.getJobInfo().getTaskClassname();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task class " + className + " cannot be created", e);
        }
        if (view instanceof HostView) {
            ((HostView) view).record("job: " + formInfo.getJobInfo().getName() + " (" + className + ")");
        }
        task.execute(RequestContext.get(), formInfo.getJobInfo().getParams());
        for (String line : task.getProgress()) {
            if (view instanceof HostView) {
                ((HostView) view).record("job progress: " + line);
            }
        }
        CloseCallBack callBack = formInfo.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            if (view instanceof HostView) {
                ((HostView) view).record("callback " + callBack.getActionId() + ": " + task.getCustomData());
            }
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, callBack.getActionId(), task.getCustomData()));
        }
    }
}
