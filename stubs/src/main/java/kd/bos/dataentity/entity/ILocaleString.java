/** Stand-in of the platform interface kd.bos.dataentity.entity.ILocaleString: a multilingual text, a map from language ("zh_CN", "en_US", ...) to text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text of the request's language (falls back to zh_CN). */
    String getLocaleValue();
}
