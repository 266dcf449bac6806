/*
 * Stores the fallback text, resource key and app key that are handed to ResManager.loadKDString.
 * Nothing is resolved at construction, so each loadKDString call resolves the text again.
 */
package kd.imsc.dmw.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 * 多语言枚举桥：枚举保存文本、资源编码和应用，取名称时再按当前语言加载
 * </p>
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
