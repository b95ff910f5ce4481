/*
 * Shared state for one organization operation, passed between its plugins and validators: the
 * option variables, the ids that failed validation, the operated data entities by id, per-view
 * sorted organizations and the active validator handler. Several values are computed on first
 * request and then cached for the context's life. These are the change data parsed from the
 * orgChangeDataParam variable, the name-case setting, the exempt view ids, and the data and config
 * providers. Option variables therefore need to be set before any of these getters runs, because
 * later changes are not picked up.
 */
package kd.bos.org.opplugin.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;

/**
 * 组织操作上下文：一次组织操作中插件与校验器共享的参数、变更数据和校验结果
 *
 */
public class OrgOpContext {

    /**
     * 操作参数中的组织变更数据
     */
    private static final String PARAM_ORG_CHANGE_DATA = "orgChangeDataParam";

    /**
     * 操作的自定义参数
     */
    private Map<String, String> optionVariables = new HashMap<>(0);
    /**
     * 操作标识
     */
    private String operationKey;
    /**
     * 是否从行政组织发起的操作
     */
    private boolean fromAdminOrg;
    /**
     * 是否已解析操作参数中的变更数据，为null时表示未解析
     */
    private Boolean compared;
    /**
     * 组织变更数据
     */
    private final OrgChangeDataProvider changeDataProvider = new OrgChangeDataProvider();
    /**
     * 校验未通过的组织ID
     */
    private final Set<Long> errorIds = new HashSet<>(64);
    /**
     * 组织ID -> 操作的组织数据
     */
    private final Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(64);
    /**
     * 视图ID -> 按上下级排序的组织
     */
    private final Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = new HashMap<>(16);
    /**
     * 校验处理器
     */
    private IOrgOpValidatorHandler validatorHandler;
    private OrgOpDataProvider dataProvider;
    private OrgOpConfigProvider configProvider;
    /**
     * This field and the next stay null until their getters first run, and afterwards hold the
     * cached result.
     */
    private Boolean nameCaseInsensitive;
    private Set<Long> ignoreFullNameUniqueViewIds;

    public Map<String, String> getOptionVariables() {
        return optionVariables;
    }

    public void setOptionVariables(Map<String, String> optionVariables) {
        // Null is replaced by an empty map, so isCompared can call get on it without a null check.
        this.optionVariables = optionVariables == null ? new HashMap<>(0) : optionVariables;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setFromAdminOrg(boolean fromAdminOrg) {
        this.fromAdminOrg = fromAdminOrg;
    }

    /**
     * 解析操作参数中的组织变更数据（只解析一次）
     *
     * @return 操作参数中是否有变更数据
     */
    public boolean isCompared() {
        // The parse result is stored, so the change data is parsed at most once even when the
        // result is false. Null is the only "not yet parsed" marker.
        if (compared == null) {
            compared = changeDataProvider.parseFromOperationParam(optionVariables.get(PARAM_ORG_CHANGE_DATA));
        }
        return compared;
    }

    public OrgChangeDataProvider getChangeDataProvider() {
        return changeDataProvider;
    }

    public Set<Long> getErrorIds() {
        // The live set is returned: validators add failed ids to it, and later steps read it to
        // skip those organizations.
        return errorIds;
    }

    public Map<Long, ExtendedDataEntity> getDataEntityMap() {
        return dataEntityMap;
    }

    public IOrgOpValidatorHandler getValidatorHandler() {
        return validatorHandler;
    }

    public void setValidatorHandler(IOrgOpValidatorHandler validatorHandler) {
        this.validatorHandler = validatorHandler;
    }

    public Map<Long, Map<Object, Map<String, Object>>> getViewSortedOrgMap() {
        return viewSortedOrgMap;
    }

    /**
     * 不校验长名称唯一性的视图ID
     */
    public Set<Long> getIgnoreFullNameUniqueViewIds() {
        if (ignoreFullNameUniqueViewIds == null) {
            // Computed from the option variables present at the first call and then cached, even
            // when the result is an empty set.
            ignoreFullNameUniqueViewIds = getConfigProvider().getIgnoreFullNameUniqueViewIds(optionVariables);
        }
        return ignoreFullNameUniqueViewIds;
    }

    /**
     * 组织名称的唯一性校验是否忽略大小写
     */
    public boolean isNameCaseInsensitive() {
        if (nameCaseInsensitive == null) {
            nameCaseInsensitive = getConfigProvider().isNameCaseInsensitive(optionVariables);
        }
        return nameCaseInsensitive;
    }

    public OrgOpDataProvider getDataProvider() {
        // Created on first use and kept, so every caller of this context shares one data provider.
        if (dataProvider == null) {
            dataProvider = new OrgOpDataProvider();
        }
        return dataProvider;
    }

    public OrgOpConfigProvider getConfigProvider() {
        // One config provider per context, so every step of the operation shares its cached
        // separators.
        if (configProvider == null) {
            configProvider = new OrgOpConfigProvider();
        }
        return configProvider;
    }
}
