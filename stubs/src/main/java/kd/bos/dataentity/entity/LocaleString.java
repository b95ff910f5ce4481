/** Stand-in of the platform class kd.bos.dataentity.entity.LocaleString: multilingual text keyed by language name; toString() is the current language's text. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    /** A text in the request's language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** Stub-only: a copy of the string entries of a map (e.g. another LocaleString). */
    public LocaleString(Map<?, ?> values) {
        if (values != null) {
            for (Map.Entry<?, ?> e : values.entrySet()) {
                if (e.getKey() != null) {
                    put(e.getKey().toString(), e.getValue() == null ? null : e.getValue().toString());
                }
            }
        }
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().name());
        if (value == null) {
            value = get(Lang.zh_CN.name());
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
