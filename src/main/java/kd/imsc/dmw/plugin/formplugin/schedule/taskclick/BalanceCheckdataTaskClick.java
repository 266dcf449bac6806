/*
 * Handles a scheduled-task click by opening the dmw_balancecheckguide form in a new main tab of
 * the dmw app. When the click carries job form info, the job's scheduling parameters are copied
 * into the form's custom parameters and frombackgroud is set to true; without job info the form
 * opens with no custom parameters.
 */
package kd.imsc.dmw.plugin.formplugin.schedule.taskclick;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 试算平衡检查数据前置准备检查
 */
public class BalanceCheckdataTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dmw_balancecheckguide");
        ShowType showType = ShowType.MainNewTabPage;
        showParameter.setAppId("dmw");
        showParameter.getOpenStyle().setShowType(showType);

        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            Map<String, Object> params = getJobFormInfo().getJobInfo().getParams();
            showParameter.getCustomParams().putAll(params);
            showParameter.getCustomParams().put("frombackgroud", true);
        }
        this.getMainView().showForm(showParameter);
    }
}
