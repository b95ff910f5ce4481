/** Stand-in of the platform class kd.bos.i18n.mservice.I18nServiceHelper: default country and enabled languages, in-memory settings set by the host. */
package kd.bos.i18n.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

public class I18nServiceHelper {

    /** The platform's id of China, the default country of a fresh install. */
    public static final Long CHINA = 1000001L;

    private static Long defaultCountry = CHINA;
    private static final Map<String, String> ENABLED_LANGS = new LinkedHashMap<>();

    static {
        reset();
    }

    /** Id of the default country (bd_country), or null when none is set. */
    public static synchronized Long getDefaultCountry() {
        return defaultCountry;
    }

    /** Enabled languages in order: code ("zh_CN", ...) -> display name. A copy. */
    public static synchronized Map<String, String> getEnabledLangs() {
        return new LinkedHashMap<>(ENABLED_LANGS);
    }

    /** Stub-only. */
    public static synchronized void setDefaultCountry(Long countryId) {
        defaultCountry = countryId;
    }

    /** Stub-only: default country China; enabled languages zh_CN, en_US, zh_TW. */
    public static synchronized void reset() {
        defaultCountry = CHINA;
        ENABLED_LANGS.clear();
        ENABLED_LANGS.put("zh_CN", "中文简体");
        ENABLED_LANGS.put("en_US", "English");
        ENABLED_LANGS.put("zh_TW", "中文繁體");
    }
}
