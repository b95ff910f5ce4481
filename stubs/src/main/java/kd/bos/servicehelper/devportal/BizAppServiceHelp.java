/** Stand-in of the platform class kd.bos.servicehelper.devportal.BizAppServiceHelp: app id of an entity, from the schema's app (the app id is the app number). */
package kd.bos.servicehelper.devportal;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BizAppServiceHelp {

    /** The app id (= app number in the stand-in) of the entity; null for a blank or unknown entity. */
    public static String getAppIdByFormNum(String formNumber) {
        if (formNumber == null || formNumber.trim().isEmpty()) {
            return null;
        }
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(formNumber);
        } catch (RuntimeException e) {
            return null;
        }
        return type == null ? null : type.getAppNumber();
    }
}
