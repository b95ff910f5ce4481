/*
 * Resolves settings for organization operations. The separators are fetched once from
 * OrgUnitServiceHelper and cached in this instance. The two check settings are looked up on every
 * call, first in the operation's option variables and, when the value there is missing or blank,
 * from the cached application parameter. A setting found in neither place yields the default:
 * case-sensitive names and no views exempt from full-name uniqueness.
 */
package kd.bos.org.opplugin.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.model.OrgSeparation;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织操作的配置提供者：组织分隔符及操作的校验设置
 * <p>
 * 设置先取操作的自定义参数，没有时取系统的应用参数，都没有时取默认值
 * </p>
 */
public class OrgOpConfigProvider {

    /**
     * 组织名称的唯一性校验是否忽略大小写，默认区分大小写
     */
    public static final String PARAM_NAME_CASE_INSENSITIVE = "orgnamecaseinsensitive";
    /**
     * 不校验长名称唯一性的视图ID，以逗号分隔，默认没有
     */
    public static final String PARAM_IGNORE_FULLNAME_UNIQUE_VIEWS = "ignorefullnameuniqueviewids";

    private OrgSeparation orgSeparation;

    /**
     * 组织长编码和长名称的分隔符
     */
    public OrgSeparation getOrgSeparation() {
        // Only a null field triggers a fetch, so a non-null separation is reused for the life of
        // the instance.
        if (orgSeparation == null) {
            orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        }
        return orgSeparation;
    }

    /**
     * 组织名称的唯一性校验是否忽略大小写
     *
     * @param optionVariables 操作的自定义参数
     */
    public boolean isNameCaseInsensitive(Map<String, String> optionVariables) {
        Object value = getParameter(optionVariables, PARAM_NAME_CASE_INSENSITIVE);
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        // After trimming, only "true" in any case or "1" turn the setting on; for example, " TRUE
        // " is on and "yes" is off.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 不校验长名称唯一性的视图ID
     *
     * @param optionVariables 操作的自定义参数
     */
    public Set<Long> getIgnoreFullNameUniqueViewIds(Map<String, String> optionVariables) {
        Set<Long> viewIds = new HashSet<>(8);
        Object value = getParameter(optionVariables, PARAM_IGNORE_FULLNAME_UNIQUE_VIEWS);
        if (value == null) {
            return viewIds;
        }
        // A collection value is read element by element. A string is split on commas, semicolons,
        // whitespace and square brackets, so "[1, 2;3]" gives an empty first piece, which is
        // skipped, then 1, 2 and 3.
        if (value instanceof Collection) {
            for (Object viewId : (Collection<?>) value) {
                addViewId(viewIds, String.valueOf(viewId));
            }
        } else {
            for (String viewId : value.toString().split("[,;\\s\\[\\]]+")) {
                addViewId(viewIds, viewId);
            }
        }
        return viewIds;
    }

    private void addViewId(Set<Long> viewIds, String viewId) {
        if (StringUtils.isBlank(viewId)) {
            return;
        }
        // A piece that is not a number makes Long.valueOf throw NumberFormatException, which is
        // not caught here.
        viewIds.add(Long.valueOf(viewId.trim()));
    }

    /**
     * An option value wins only when it is not blank. Otherwise the application parameter is
     * returned, and that may be null.
     */
    private Object getParameter(Map<String, String> optionVariables, String key) {
        if (optionVariables != null) {
            String value = optionVariables.get(key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return BaseAppParameterServiceHelper.getParameterFromCache(key);
    }
}
