/** Stand-in of the platform class kd.bos.entity.AppMetadataCache: app numbers from the schema (an app's id is its number). */
package kd.bos.entity;

import kd.bos.stub.Schema;

public class AppMetadataCache {

    /** The number of the app with this id, or null if no schema entity belongs to it. */
    public static String getAppNumberById(String appId) {
        if (appId == null) {
            return null;
        }
        for (MainEntityType type : Schema.types().values()) {
            if (appId.equals(type.getAppNumber())) {
                return appId;
            }
        }
        return null;
    }
}
