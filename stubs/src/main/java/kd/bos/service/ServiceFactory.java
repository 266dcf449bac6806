// Stand-in for the host platform's ServiceFactory: the platform services by interface (code rules numbered by
// CodeRuleServiceHelper; attachments without a permission check).
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) (ICodeRuleService) CodeRuleServiceHelper::getNumber;
        }
        if (type == IAttachmentService.class) {
            return (T) (IAttachmentService) () -> false;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
