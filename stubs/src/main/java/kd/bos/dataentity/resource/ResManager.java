/** Stand-in of the platform class kd.bos.dataentity.resource.ResManager: gives the source text, formatted with the params when there are any. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... params) {
        if (text == null || params == null || params.length == 0) {
            return text;
        }
        return String.format(text, params);
    }
}
