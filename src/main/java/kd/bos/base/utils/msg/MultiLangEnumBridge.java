/*
 * Wraps a fixed description, resource id and system type so a localized string can be fetched
 * later through ResManager, with or without format parameters.
 */
package kd.bos.base.utils.msg;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * Passes an empty parameter array, so no placeholders are filled.
     */
    public String loadKDString(){
        return ResManager.loadKDString(description, resourceId, systemType, new Object[0]);
    }

    public String loadKDString(Object... params){
        return ResManager.loadKDString(description, resourceId, systemType, params);
    }
}
