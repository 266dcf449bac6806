/*
 * Supports the migration wizard pages. It keeps each user's last chosen source system and
 * migration model in a dmw_user_memory record whose id is the current user id, and getUserMemory
 * reads what setUserMemory writes. It also shows and hides form controls, either by the
 * sourcesystem custom parameter of the form or by a per-control state kept in the page cache.
 */
package kd.imsc.dmw.helper.migwizard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

public class MigrationWizardHelper {

    /**
     * Returns an empty map when the user has no memory record; otherwise the map holds the keys
     * sourcesystem and migrationmodel.
     */
    public static Map<String, String> getUserMemory() {
        Map<String, String> userMemory = new HashMap<>(2);
        Long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject memory = QueryServiceHelper.queryOne("dmw_user_memory", "id,sourcesystem,migrationmodel", qFilter.toArray());
        if (!CommonUtils.isNull(memory)) {
            userMemory.put("sourcesystem", memory.getString("sourcesystem"));
            userMemory.put("migrationmodel", memory.getString("migrationmodel"));
        }
        return userMemory;
    }

    public static void setUserMemory(String sourceSystem, String migrationModel) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("id", "=", userId);
        DynamicObject memory = BusinessDataServiceHelper.loadSingle("dmw_user_memory", "id,user,sourcesystem,migrationmodel", qFilter.toArray());
        // On the first save for this user, the new record gets the user id as both its primary key
        // and its user field, which is what getUserMemory filters on.
        if (CommonUtils.isNull(memory)) {
            memory = new DynamicObject(EntityMetadataCache.getDataEntityType("dmw_user_memory"));
            memory.set("id", userId);
            memory.set("user", userId);
        }
        memory.set("sourcesystem", sourceSystem);
        memory.set("migrationmodel", migrationModel);
        SaveServiceHelper.save(new DynamicObject[]{memory});
    }


    public static void openWebsite(IFormView view, String url) {
        view.openUrl(url);
    }

    /**
     * 按源系统显示对应的控件，隐藏其余控件；
     * tagMap：key=源系统，value=该源系统对应的控件标识
     */
    public static void controlDisplayAndHide(IFormView view, Map<String, String[]> tagMap) {
        String system = (String) view.getFormShowParameter().getCustomParam("sourcesystem");
        // Hides the controls of every source system first, so switching systems never leaves
        // another system's controls visible; if the parameter matches no key in tagMap, they all
        // stay hidden.
        String[] tagArray = tagMap.values().stream().flatMap(Arrays::stream).toArray(String[]::new);
        view.setVisible(Boolean.FALSE, tagArray);
        if (tagMap.containsKey(system)) {
            view.setVisible(Boolean.TRUE, tagMap.get(system));
        }
    }

    /**
     * 看是否是EAS源系统;显示和隐藏EAS 和NC;
     */
    public static void controlDisplayAndHide(IFormView view, String easName, String ncName) {
        String system = (String) view.getFormShowParameter().getCustomParam("sourcesystem");
        // Without a source system parameter nothing changes; any value other than "EAS" shows the
        // NC control.
        if (StringUtils.isNotEmpty(system)){
            view.setVisible(Boolean.FALSE, new String[]{easName, ncName});
            if ("EAS".equals(system)) {
                view.setVisible(Boolean.TRUE, new String[]{easName});
            } else {
                view.setVisible(Boolean.TRUE, new String[]{ncName});
            }
        }
    }


    public static void setScale(String entityName, IFormView view) {
        // The cache keeps "yes" or "no" for the current visibility of this control, keyed by the
        // control name.
        String isShowStr = view.getPageCache().get(entityName);
        // The first call hides the control and stores "no". After that each call flips it: "no"
        // shows the control and stores "yes", and "yes" hides it and stores "no".
        if (StringUtils.isBlank(isShowStr)) {
            view.getPageCache().put(entityName, "no");
            view.setVisible(false,entityName);
        }else {
            boolean isShow = !"yes".equals(isShowStr);
            String newIsShowStr = "yes".equals(isShowStr) ? "no" : "yes";
            view.getPageCache().put(entityName, newIsShowStr);
            view.setVisible(isShow, entityName);
        }
    }

}
