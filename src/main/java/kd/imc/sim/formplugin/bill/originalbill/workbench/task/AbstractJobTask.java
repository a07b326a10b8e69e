/*
 * Dispatches realtime background jobs from a form or list plugin through the platform's JobForm.
 * All three public entry points delegate to createJobInfoAndDispatch. It builds a JobInfo with a
 * fresh UUID, the current user, the request under params key "request" and the task class name,
 * then shows the job form with a close callback named dispatchTask. Subclasses supply the task
 * body from AbstractTask.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 后台任务下发抽象类
 *
 */
public abstract class AbstractJobTask extends AbstractTask {

    /**
     * * 后台调度框架，下发实时后台任务
     *
     * @param listPlugin  列表插件
     * @param request     请求实体Object
     * @param description 任务描述
     */
    @Deprecated
    public void dispatchTask(AbstractListPlugin listPlugin, Object request, String description) {
        // The list plugin is passed as the form plugin; a null appId makes the app id come from
        // the plugin view's show parameter, and a null taskName runs this class.
        createJobInfoAndDispatch(listPlugin, null, request, description, null);
    }

    /**
     * * 后台调度框架，下发实时后台任务
     *
     * @param formPlugin  单据插件
     * @param request     请求实体Object
     * @param description 任务描述
     */
    @Deprecated
    public void formDispatchTask(AbstractFormPlugin formPlugin, Object request, String description, String taskName) {
        createJobInfoAndDispatch(formPlugin, null, request, description, taskName);
    }

    /**
     * * 后台调度框架，下发实时后台任务
     *
     * @param formPlugin  单据插件
     * @param request     请求实体Object
     * @param description 任务描述
     */
    public void formDispatchTaskFromSim(AbstractFormPlugin formPlugin, Object request, String description, String taskName) {
        // Fixes the app id to "sim" instead of reading it from the calling view.
        createJobInfoAndDispatch(formPlugin, "sim", request, description, taskName);
    }

    /**
     * 创建后台任务执行实体，下发后台任务
     *
     * @param formPlugin  单据插件
     * @param appId
     * @param request     请求实体Object
     * @param description 任务描述
     * @param taskName    执行类（为空时，默认当前类）
     */
    private void createJobInfoAndDispatch(AbstractFormPlugin formPlugin, String appId, Object request, String description, String taskName) {
        JobInfo jobInfo = new JobInfo();
        // 应用标识
        if (StringUtils.isBlank(appId)) {
            appId = formPlugin.getView().getFormShowParameter().getAppId();
        }
        jobInfo.setAppId(appId);
        // 任务类型
        jobInfo.setJobType(JobType.REALTIME);
        // 任务名称（在执行记录中可见）
        jobInfo.setName(description);
        // 后台任务ID，多次使用同一个ID会导致Id重复提示错误
        jobInfo.setId(UUID.randomUUID().toString());
        // 调度人
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // 执行代码
        if (StringUtils.isEmpty(taskName)) {
            // getClass() gives the runtime subclass, so an empty taskName makes the job run the
            // subclass that dispatched it.
            jobInfo.setTaskClassname(this.getClass().getName());
        } else {
            jobInfo.setTaskClassname(taskName);
        }
        // 传参
        Map<String, Object> params = new HashMap<>();
        params.put("request", request);
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // The close callback id dispatchTask is what the calling plugin receives when the job form
        // closes.
        formInfo.setCloseCallBack(new CloseCallBack(formPlugin, "dispatchTask"));
        // 转入后台
        formInfo.setCanBackground(true);
        // 超时时间
        formInfo.setTimeout(60 * 60);
        JobForm.dispatch(formInfo, formPlugin.getView());
    }
}
