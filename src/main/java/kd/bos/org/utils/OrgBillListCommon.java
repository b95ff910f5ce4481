/*
 * Builds the set of organization ids that an org-based list or org F7 may show. It intersects a
 * custom range taken from show parameters, an org-relation range and the user's permission orgs,
 * then can drop frozen orgs of view "01". Callers pass a mutable set that is filled in place, and
 * the returned boolean says whether any restriction applies. The fixed part can be cached in the
 * page cache under the view number, while the freeze step is recomputed on each call. A separate
 * pair of methods resolves the org function type and view scheme number for a form's show
 * parameters, falling back to default schemes.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织+单据列表公共类
 * 
 */
public class OrgBillListCommon {

	/**
	 * Logger used only to record failures while resolving org-relation ranges; those failures are
	 * swallowed rather than rethrown.
	 */
	private static final Log log = LogFactory.getLog(OrgBillListCommon.class);

	/**
	 * Key read both as a custom parameter (by the map-only addOrgFilter) and as a data-model field
	 * (by isIncludeFreeze).
	 */
	public static final String IS_SHOW_DISABLED = "isshowdisabled";
	/**
	 * Custom parameter holding the org id whose descendants bound the list; the root itself is
	 * added back separately in getCustomParamFilter.
	 */
	public static final String CUSTOM_ROOT_ID = "rootId";
	public static final String PARAM_INIT_ORG_ID = "initOrgId";
	/**
	 * Read and also written back by getInitializeOrgView, so after that call it holds the resolved
	 * lock flag as a Boolean.
	 */
	public static final String PARAM_IS_LOCK_FUNC = "islockfunc";

	/**
	 * 存放在view缓存中的组织过滤条件
	 */
	public static final String CACHE_CUSTOM_FILTER = "cache_custom_filter";
	/**
	 * 缓存用户管理权限组织集合
	 */
	public static final String CACHE_ADMIN_CHARGE_ORG = "cache_admin_charge_org";
	/**
	 * 存放在view缓存中的组织过滤条件
	 */
	public static final String CACHE_COMMON_FIXED_FILTERS = "cache_common_fixed_filters";
	/**
	 * 自定义参数，过滤用户的职能管理员管理组织
	 */
	public static final String PARAM_IS_ORG_BASE_ADMIN = "isOrgBaseAdmin";
	/**
	 * 自定义参数，过滤用户的基础单据组织类型权限
	 */
	public static final String PARAM_IS_ADD_USER_PERM_ORG_FILTER = "isAddUserPermOrgFilter";
	/**
	 * 组织关系参数传递
	 */
	public static final String PARAM_ORGRELATION = "orgRelation";
	/**
	 * desc：是否只显示叶子组织，默认false
	 *
	 */
	public static final String PARAM_IS_ONLY_DISPLAY_ORG_LEAVES = "isOnlyDisplayOrgLeaves";
	/**
	 * 获取此组织范围内的数据
	 */
	public static final String PARAM_ORG_RANGE_LIST = "range";
	/**
	 * 序列化后的组织结构过滤条件
	 */
	public static final String PARAM_STRUCTURE_FILTER = "structureFilter";
	/**
	 * 是否默认方案，为false时按组织形态编码过滤
	 */
	public static final String IS_DEFAULT_VIEW_SCHEME_NUMBER = "isDefaultViewSchemeNumber";

	/**
	 * These two keys are filled by initializeOrgView with the resolved function type and view
	 * scheme number.
	 */
	public static final String ORG_FUNC_ID = "orgFuncId";
	public static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";

	/**
	 * 初始职能类型参数
	 */
	public static final String INIT_ORG_FUNC_ID = "initOrgFuncId";

	/**
	 * 首次加载标识
	 */
	public static final String FIRST_TIME_LOAD = "first_time_load";
	/**
	 * 权限实体编码
	 */
	public static final String PARAM_PERM_ENTITYNUMBER = "permEntityNumber";

	/**
	 * 清除缓存中组织filter
	 * 
	 * @param pageCache
	 * @param orgViewNumber
	 */
	public static void clearFilterCache(IPageCache pageCache, String orgViewNumber) {

		// 生成公共固定过滤条件中的组织filter的缓存key
		pageCache.remove(orgViewNumber + CACHE_COMMON_FIXED_FILTERS);
	}
	
	/**
     * 通过page缓存添加组织filter信息
     *
     * @param orgFilterSet 返回参数-此参数当容器引用类型传递，添加的filter在方法里会添加到此中
     * @param formView 视图
     * @param pageCache 视图pageCache缓存，用于缓存固定的组织过滤结果，避免重复获取
     * @param orgViewNumber 必传，组织形态的编码
     * @param rootNode 根节点，可为null
     * @param isIncludeFreeze true的时候包含冻结{@link #IS_SHOW_DISABLED }
     * @param isOrgF7 是否组织F7，true时取父视图的实体编码进行权限过滤
     * @return 是否添加了组织过滤条件
     */
    public static boolean addOrgFilterFromCache(Set<Long> orgFilterSet, IFormView formView, IPageCache pageCache,
            String orgViewNumber, TreeNode rootNode,
            boolean isIncludeFreeze, boolean isOrgF7) {
        
        // The key is per view number, so switching the org view in the same page computes and
        // caches a separate fixed set.
        String cacheKey = orgViewNumber + CACHE_COMMON_FIXED_FILTERS;
        String orgFilterSetCache = pageCache.get(cacheKey);
        boolean isAddedFilter = false;
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        // Three cache states: null means not computed yet, blank means computed with no fixed
        // restriction, and any other text is the serialized id set.
        if (orgFilterSetCache == null) {
            // 添加组织过滤条件
            isAddedFilter = addOrgFixedFilter(orgFilterSet, formView, customParams, orgViewNumber, rootNode, isOrgF7);
            if (isAddedFilter) {
                // Cached before addDynamicFilter runs, so the stored set holds only the fixed
                // part; the freeze filter, which depends on isIncludeFreeze and on live freeze
                // status, is reapplied on every call.
                pageCache.put(cacheKey, SerializationUtils.toJsonString(orgFilterSet));
            } else {
                // 放入空字符串，表示已计算过且没有固定过滤条件
                pageCache.put(cacheKey, "");
            }
        } else if (StringUtils.isNotBlank(orgFilterSetCache)) {
            // A cached set, even one that deserializes to nothing, still counts as an added
            // filter.
            isAddedFilter = true;
            Set<Long> cacheSet = (Set<Long>) SerializationUtils.fromJsonString(orgFilterSetCache, Set.class);
            if (cacheSet != null) {
                orgFilterSet.addAll(cacheSet);
            }
        }
        // Runs on every path, including the blank-cache one, where the flag is false and the set
        // may be filled from all unfrozen orgs.
        isAddedFilter = addDynamicFilter(orgViewNumber, isIncludeFreeze, orgFilterSet, isAddedFilter);
        return isAddedFilter;
    }
	

	/**
	 * 添加组织filter信息
	 *
	 * @param orgFilterSet 返回参数-此参数当容器引用类型传递，添加的filter在方法里会添加到此中
	 * @param formView 视图，必传
	 * @param orgViewNumber 必传，组织形态的编码
	 * @param rootNode 根节点，可为null
	 * @param isIncludeFreeze true的时候包含冻结{@link #IS_SHOW_DISABLED }
	 * @param isOrgF7 是否组织F7，true时取父视图的实体编码进行权限过滤
	 * @return 是否添加了组织过滤条件
	 */
	public static boolean addOrgFilter(Set<Long> orgFilterSet, IFormView formView,
			String orgViewNumber, TreeNode rootNode,
			boolean isIncludeFreeze, boolean isOrgF7) {
	    // Convenience overload; custom params come from the view's show parameter, so formView
	    // must be non-null here.
	    return addOrgFilter(orgFilterSet, formView, formView.getFormShowParameter().getCustomParams(),
                orgViewNumber, rootNode, isIncludeFreeze, isOrgF7);
	}
	
	/**
	 * 添加组织filter信息
	 *
	 * @param orgFilterSet 返回参数-此参数当容器引用类型传递，添加的filter在方法里会添加到此中
	 * @param customParams 自定义参数
	 * @param orgViewNumber 必传，组织形态的编码
	 * @return 是否添加了组织过滤条件
	 */
	public static boolean addOrgFilter(Set<Long> orgFilterSet, Map<String, Object> customParams,
            String orgViewNumber) {
	    // Example: isshowdisabled absent or "true" gives true; "false" or any other non-blank text
	    // gives false, which turns on the freeze filter for view "01".
	    boolean isIncludeFreeze = false;
        Object paramIsIncludeFreeze = customParams.get(IS_SHOW_DISABLED);
        if (StringUtils.isBlank(paramIsIncludeFreeze) || Boolean.parseBoolean(paramIsIncludeFreeze.toString())) {
            isIncludeFreeze = true;
        }
        // No view and no root node are passed; isOrgF7 is true, but with a null view
        // getEntityNumber returns "", so any user-permission filter uses
        // PermissionServiceHelper.getUserHasPermOrgs for the user alone.
        return addOrgFilter(orgFilterSet, null, customParams, orgViewNumber, null, isIncludeFreeze, true);
	}

    /**
     * 添加组织filter信息
     *
     * @param orgFilterSet 返回参数-此参数当容器引用类型传递，添加的filter在方法里会添加到此中
     * @param formView 视图，可为null
     * @param customParams 自定义参数
     * @param orgViewNumber 必传，组织形态的编码
     * @param rootNode 根节点，可为null
     * @param isIncludeFreeze true的时候包含冻结{@link #IS_SHOW_DISABLED }
     * @param isOrgF7 是否组织F7，true时取父视图的实体编码进行权限过滤
     * @return 是否添加了组织过滤条件
     */
    public static boolean addOrgFilter(Set<Long> orgFilterSet, IFormView formView,
            Map<String, Object> customParams,
            String orgViewNumber, TreeNode rootNode,
            boolean isIncludeFreeze, boolean isOrgF7) {
        
        // 添加组织filter条件
        boolean isAddedFilter = addOrgFixedFilter(orgFilterSet, formView, customParams, orgViewNumber, rootNode, isOrgF7);
        // Same as the cached variant, but the fixed part is recomputed on each call.
        isAddedFilter = addDynamicFilter(orgViewNumber, isIncludeFreeze, orgFilterSet, isAddedFilter);
        return isAddedFilter;
    }

	/**
	 * 组织静态过滤条件：由静态的固定值组合生成的过滤条件，此部分条件是可以缓存起来的
	 *
	 * @param orgFilterSet 返回参数，过滤出的组织会添加到此中
	 * @param formView 视图，可为null
	 * @param customParams 自定义参数
	 * @param orgViewNumber 必传，组织形态的编码
	 * @param rootNode 根节点，可为null
	 * @param isOrgF7 是否组织F7
	 * @return 是否添加了过滤条件
	 */
	private static boolean addOrgFixedFilter(Set<Long> orgFilterSet,
            IFormView formView, Map<String, Object> customParams,
            String orgViewNumber, TreeNode rootNode, boolean isOrgF7) {
		
		// 由自定义参数得到的组织范围
		List<Long> customSubOrgIds = getCustomParamFilter(customParams, orgViewNumber, rootNode);
		// Return convention used throughout: false means no restriction at all; true with an empty
		// set means nothing may match; true with ids means only those ids.
		boolean isAddedFilter = false;
		if (customSubOrgIds != null) {
			isAddedFilter = true;
			orgFilterSet.addAll(customSubOrgIds);
		}
		// Once the set is empty under an active filter, later intersections cannot add anything
		// back, so the remaining queries are skipped.
		if (isAddedFilter && orgFilterSet.isEmpty()) {
		    return isAddedFilter;
        }
		List<Long> relationOrgIds = getOrgRelation(customParams);
		if (relationOrgIds != null) {
			if (isAddedFilter) {
                // Intersect when a custom range already exists; otherwise the relation list seeds
                // the set. Example: custom {1,2,3} and relation {2,3,4} leave {2,3}.
                orgFilterSet.retainAll(relationOrgIds);
            } else {
                orgFilterSet.addAll(relationOrgIds);
                isAddedFilter = true;
            }
		}
		if (isAddedFilter && orgFilterSet.isEmpty()) {
            return isAddedFilter;
        }
		// Permission orgs come last, so they narrow whatever the custom and relation steps
		// produced; null means the user is unrestricted or no permission mode was requested.
		List<Long> userPermOrgIds = getPermOrgs(formView, orgViewNumber, customParams, isOrgF7);
		if (userPermOrgIds != null) {
		    orgFilterSet.retainAll(userPermOrgIds);
            if (isAddedFilter) {
                orgFilterSet.retainAll(userPermOrgIds);
            } else {
                // With no prior filter, the permission list seeds the set and turns the filter on.
                orgFilterSet.addAll(userPermOrgIds);
                isAddedFilter = true;
            }
		}
		return isAddedFilter;
	}
	
	/**
	 * 从自定义参数中获取filter
	 * @param customParams
	 * @param orgViewNumber 组织形态编码
	 * @param rootNode 树节点，不为空且不只显示叶子组织时取其长编码
	 * @return
	 */
	private static List<Long> getCustomParamFilter(Map<String, Object> customParams, String orgViewNumber, TreeNode rootNode) {

		// Conditions are ANDed step by step into one QFilter, which stays null until the first one
		// applies.
		QFilter customFilter = null;
		// 获取范围此组织内的数据
		Object rangeOrgList = customParams.get(PARAM_ORG_RANGE_LIST);
		if (rangeOrgList != null) {
			QFilter rangeFilter = new QFilter("org", "in", rangeOrgList);
			customFilter = rangeFilter;
 		}
		// 只显示叶子组织
		Object isOnlyDisplayOrgLeavesObj = customParams.get(PARAM_IS_ONLY_DISPLAY_ORG_LEAVES);
		boolean isOnlyDisplayOrgLeaves = false;
		if (StringUtils.isNotBlank(isOnlyDisplayOrgLeavesObj)) {
			isOnlyDisplayOrgLeaves = Boolean.parseBoolean(isOnlyDisplayOrgLeavesObj.toString());
		}
		if (isOnlyDisplayOrgLeaves) {
			if (customFilter == null) {
				customFilter = new QFilter("isleaf", "=", true);
			} else {
				customFilter = customFilter.and(new QFilter("isleaf", "=", true));
			}
		}
		// 获取树形最上面的根节点
		Object rootId = customParams.get(CUSTOM_ROOT_ID);
		// Output holder that getCustomRootOrgFilter fills with the root's isleaf flag when it
		// queries the structure row; it stays empty when the long number comes from rootNode.
		List<Boolean> rootChildren = new ArrayList<>();
		// Defaults to true so that, when the root's leaf flag is unknown, the root id is still
		// added at the end.
		boolean isRootOrgLeaf = true;
		QFilter customRootFilter = getCustomRootOrgFilter(rootId, orgViewNumber, rootNode, isOnlyDisplayOrgLeaves,
				rootChildren);
		if (customRootFilter != null) {
			if (customFilter == null) {
				customFilter = customRootFilter;
			} else {
				customFilter = customFilter.and(customRootFilter);
			}
			if (!rootChildren.isEmpty()) {
				isRootOrgLeaf = rootChildren.get(0);
			}
		}
		// 前端过滤条件(列表或树形)：自定义参数当中的结构过滤条件
		customFilter = getStructureFilters(customParams, customFilter);
		// Any non-null filter built above is also restricted to the current view number, so range,
		// leaf and root conditions never match rows of other views.
		customFilter = getOrgViewNumberFilter(orgViewNumber, customParams, customFilter);

		if (customFilter != null) {
			QFilter filterArray[] = { customFilter };
			List<Long> orgIds = new ArrayList<>();
			// Only the org column of matching bos_org_structure rows is read into the list.
			try (DataSet ds = ORM.create().queryDataSet("kd.bos.orgview.OrgViewTreeListPlugin.getCustomRootFilter",
					"bos_org_structure", "org", filterArray);) {
				for (Row row : ds) {
					orgIds.add(row.getLong("org"));
				}
			}
			// The root id is added because the long-number pattern matches only descendants; in
			// leaf-only mode it is added only when the root is itself a leaf. Example: in
			// leaf-only mode, root 100 with children is left out.
			if (StringUtils.isNotBlank(rootId) && (!isOnlyDisplayOrgLeaves || isRootOrgLeaf)) {
				orgIds.add(Long.valueOf(rootId.toString()));
			}
			return orgIds;
		} else {
			// Null tells addOrgFixedFilter that custom parameters impose no range, unlike an empty
			// list, which means nothing matches.
			return null;
		}
	}


    private static QFilter getCustomRootOrgFilter(Object rootId, String orgViewNumber, TreeNode rootNode,
			boolean isOnlyDisplayOrgLeaves, List<Boolean> rootChildren) {
		// No root id means no root restriction.
		if (StringUtils.isBlank(rootId)) {
			return null;
		}
		QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
		String longNumber = "";
		// The long number is read from the database when no tree node is given, or when leaf-only
		// mode needs the root's isleaf flag; otherwise the tree node already holds it.
		if (rootNode == null || isOnlyDisplayOrgLeaves) {
			QFilter filter = new QFilter("org", "=", Long.valueOf(rootId.toString()));
			QFilter filterArray[] = { filter, viewFilter };
			String selectFields = "longnumber,isleaf";
			try (DataSet ds = QueryServiceHelper.queryDataSet(
					"kd.bos.org.utils.OrgBillListCommon.getCustomParamFilter", "bos_org_structure", selectFields,
					filterArray, "", 1)) {
				if (ds.hasNext()) {
					Row row = ds.next();
					// 记录根组织是否为叶子节点
					rootChildren.add(row.getBoolean("isleaf"));
					longNumber = row.getString("longnumber");
				}
			}
		} else {
			longNumber = rootNode.getLongNumber();
		}
		// Example: root long number "A!B" gives the pattern "A!B!%", which matches "A!B!C" and
		// deeper descendants but neither "A!B" itself nor a sibling such as "A!BC".
		return new QFilter("longnumber", "like", longNumber + "!" + "%");
	}


	private static QFilter getOrgViewNumberFilter(String orgViewNumber, Map<String, Object> customParams,
			QFilter customFilter) {
		// With no other condition, a view filter alone is added only when
		// isDefaultViewSchemeNumber is present and not "true"; when it is absent, the whole custom
		// filter stays null.
		if (customFilter == null) {
			Object isDefaultViewObj = customParams.get(IS_DEFAULT_VIEW_SCHEME_NUMBER);
			if (isDefaultViewObj != null && !Boolean.parseBoolean(isDefaultViewObj.toString())) {
				QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
				customFilter = viewFilter;
			}
		}else {
			QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
			customFilter = customFilter.and(viewFilter);
		}
		return customFilter;
	}


	/**
	 * The parameter must hold a QFilter in serialized form; plain condition text fails to parse.
	 */
	private static QFilter getStructureFilters(Map<String, Object> customParams, QFilter customFilter) {
		Object structureFilterObj = customParams.get(PARAM_STRUCTURE_FILTER);
		if (StringUtils.isBlank(structureFilterObj)) {
			return customFilter;
		}
		QFilter structureFilter = null;
		try {
			structureFilter = QFilter.fromSerializedString(structureFilterObj.toString());
		} catch (Exception e) {
			// Any parse failure becomes a business exception with a localized message instead of
			// the raw parsing error.
			throw new KDBizException(ResManager.loadKDString("解析参数“structureFilter”失败，请联系业务开发人员确认参数值是否已经执行序列化。", "OrgBillListCommon_0",
					"bos-org-common"));
		}
		if (customFilter == null) {
			customFilter = structureFilter;
		} else {
			customFilter = customFilter.and(structureFilter);
		}
		return customFilter;
	}

	/**
	 * The two modes are exclusive: isOrgBaseAdmin wins when both flags are true, and the
	 * user-permission flag is then ignored.
	 */
	public static List<Long> getPermOrgs(IFormView formView, String orgViewNumber,
			Map<String, Object> customParams, boolean isOrgF7) {
		// The user id comes from the current request context and must parse as a long.
		long userId = Long.parseLong(RequestContext.get().getUserId());

		Object isAddChargeOrgFilter = customParams.get(PARAM_IS_ORG_BASE_ADMIN);
		if (isAddChargeOrgFilter != null && Boolean.parseBoolean(isAddChargeOrgFilter.toString())) {
			// 用户的有职能人员的管理组织
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, orgViewNumber);
			// 没有全部范围权限的时候，才需要进行用户的管理范围过滤
			if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
				// 只有在组织不为空的情况下才进行过滤
				List<Long> perOrgList = hasPermOrgResult.getHasPermOrgs();
				// An empty admin-charge list is returned as null, which callers treat as no
				// permission restriction.
				if (perOrgList != null && !perOrgList.isEmpty()) {
					return hasPermOrgResult.getHasPermOrgs();
				} else {
					return null;
				}
			}
		} else {
			Object isAddUserPermOrgFilter = customParams.get(PARAM_IS_ADD_USER_PERM_ORG_FILTER);
			if (isAddUserPermOrgFilter != null && Boolean.parseBoolean(isAddUserPermOrgFilter.toString())) {
				// For org F7s the entity is that of the parent page, so permissions follow the
				// form the F7 was opened from.
				String entityNum = getEntityNumber(formView, isOrgF7);
				String appId = "";
				if (StringUtils.isNotBlank(entityNum)) {
					appId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
				}
				// With a blank entity number, appId stays "" and getUserHasPermOrgs uses the
				// user's permission orgs without an entity.
				return getUserHasPermOrgs(appId, entityNum);
			}
		}
		return null;
	}


	private static String getEntityNumber(IFormView formView, boolean isOrgF7) {
		if (formView == null) {
			return "";
		} else {
			if (isOrgF7) {
				// Fallback order for the parent: list bill form id, then the parent's form id,
				// then the parent's entity id.
				IFormView parentView = formView.getViewNoPlugin(formView.getFormShowParameter().getParentPageId());
				if (parentView == null) {
					return "";
				} else {
				    String entityNum = "";
				    if (parentView instanceof IListView) {
                        entityNum = ((IListView) parentView).getBillFormId();
                        if (StringUtils.isBlank(entityNum)) {
                            entityNum = parentView.getFormShowParameter().getFormId();
                        }
				    }
                    if (StringUtils.isBlank(entityNum)) {
                        entityNum = parentView.getEntityId();
                    }
					return entityNum;
				}
			}
		}
		// For non-F7 views, the view's own entity id is used.
		return formView.getEntityId();
	}
	
    private static List<Long> getUserHasPermOrgs(String appId, String entityNum) {
        // 获取用户有权限的组织，拥有全部组织权限时返回null
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // In both branches, all-org permission yields null, so no permission intersection is
        // applied.
        if(StringUtils.isBlank(entityNum)) {
            // 用户有权限的组织
            HasPermOrgResult permOrg = PermissionServiceHelper.getUserHasPermOrgs(userId);
            if (permOrg.hasAllOrgPerm()) {
                return null;
            } else {
                return permOrg.getHasPermOrgs();
            }
        } else {
            //用户实体权限对应的用户组织
            HasPermOrgResult permOrg = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, "47150e89000000ac");
            if (permOrg.hasAllOrgPerm()) {
                return null;
            } else {
                return permOrg.getHasPermOrgs();
            }
        }
        
    }

    /**
     * 根据组织关系获取组织
     * @param customParams
     * @return 如果组织Id为空，或者没有参数orgRelation则返回null
     */
    private static List<Long> getOrgRelation(Map<String, Object> customParams) {
        // The parameter is cast to a map holding orgpkid, directtype, fromtype and totype entries;
        // a value of another type fails this cast outside the try block.
        Map<String, Object> relationParams = (Map<String, Object>) customParams.get(PARAM_ORGRELATION);
        List<Long> relationOrgList = null;
        if (relationParams == null) {
            return relationOrgList;
        }
        Object orgpkid = relationParams.get("orgpkid");
        if (StringUtils.isBlank(orgpkid)) {
            return relationOrgList;
        }
        long orgId = Long.parseLong(orgpkid.toString());
        // String.valueOf turns a missing entry into the text "null", so an absent directtype takes
        // the getFromOrgs branch, and an absent fromtype or totype does not count as blank.
        String directtype = String.valueOf(relationParams.get("directtype"));

        String fromtype = String.valueOf(relationParams.get("fromtype"));
        String totype = String.valueOf(relationParams.get("totype"));
        try {
            boolean isGetFromOrg = false;
            // "toorg" calls getAllToOrg with fromtype then totype; any other value calls
            // getFromOrgs with totype first and fromtype third.
            if("toorg".equals(directtype)) {//获取被其授权的业务单元：当前业务单元为被授权组织
                relationOrgList = OrgUnitServiceHelper.getAllToOrg(fromtype, totype, orgId, false);
            } else {//获取向其授权的业务单元：当前业务单元为授权组织
                relationOrgList = OrgUnitServiceHelper.getFromOrgs(totype, orgId, fromtype, false);
                isGetFromOrg = true;
            }
            // 如果之前没有业务单元，则不需要再过滤当前单据列表的业务单元了。
            if (Utils.isListEmpty(relationOrgList)) {
                // An empty relation result removes the relation restriction instead of blocking
                // all rows.
                return null;
            }
            // fromOrg 是被委托方 toOrg是委托方；判断此组织是要加委托方还是被委托方；如果当前组织有用，那么当前组织的本方也是可以看到的。
            if (isGetFromOrg) {// 添加被委托方
                // The current org itself joins the list when its own function matches the relevant
                // type, except for type "01"; in this branch a blank fromtype also adds it.
                if (StringUtils.isBlank(fromtype) || (!"01".equals(fromtype) && OrgUnitServiceHelper.checkOrgFunction(orgId, fromtype))) {
                    relationOrgList.add(Long.valueOf(orgId));
                }
            } else {// 添加委托方参数
                if (!"01".equals(totype) && OrgUnitServiceHelper.checkOrgFunction(orgId, totype)) {
                    relationOrgList.add(Long.valueOf(orgId));
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, and the list built so far, possibly null, is
            // returned, so a failed lookup can leave the relation restriction off.
            log.info("生成业务单元间协作过滤条件时发生异常：" + e.getMessage());
        }
        return relationOrgList;
    }


    private static boolean addDynamicFilter(String orgViewNumber, boolean isIncludeFreeze, Set<Long> orgFilterSet,
            boolean isAddedFilter) {
        // 过滤冻结，若不进行过滤冻结，则代表需要把已冻结的也查出来，只能限制为是标准组织，即01的视图使用
        if (isAddedFilter && orgFilterSet.isEmpty()) {
            return isAddedFilter;
        }
        // Only view "01" with frozen orgs excluded triggers the query; every other case returns
        // the flag and set unchanged.
        if (!isIncludeFreeze && "01".equals(orgViewNumber)) {
			// 动态过滤条件：由动态查询方法生成的过滤条件，此部分过滤条件是不能进行缓存的
            QFilter isFreezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
            QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
			if (isAddedFilter) {
				// With an existing filter, the query is limited to the current ids, so the result
				// is their unfrozen subset; without one it returns every unfrozen org in the view.
				viewFilter = viewFilter.and(new QFilter("org", "in", orgFilterSet));
			}
			DynamicObjectCollection orgCol;
			String selectFields = "id,org";
			QFilter filterArray[] = { viewFilter, isFreezeFilter };
			orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filterArray);
			// The set is replaced, not merged. Example: {1,2,3} with org 2 frozen becomes {1,3};
			// if all are frozen it becomes empty and true is returned, so nothing matches.
			orgFilterSet.clear();
			if (Utils.isListEmpty(orgCol)) {
				// 返回已添加过滤且组织集合为空，让其查询不到数据
				return true;
			}
			isAddedFilter = true;
			for (DynamicObject org : orgCol) {
			    orgFilterSet.add(org.getLong("org"));
			}
		}
        return isAddedFilter;
    }

	public static boolean isIncludeFreeze(IDataModel dataModel) {
		try {
			// A missing field, or a null value that fails the unboxing cast, throws, and any
			// exception yields false.
			return (boolean) dataModel.getValue(IS_SHOW_DISABLED);
		} catch (Exception e) {
		}
		return false;
	}

	public static void initializeOrgView(FormShowParameter formShowParameter, String defaultViewType) {
		// getInitializeOrgView also writes islockfunc into the show parameter, and it throws when
		// no function type or scheme can be resolved.
		Map<String, String> viewMap = getInitializeOrgView(formShowParameter, defaultViewType);
		// For a null parameter the map is empty and nothing is written.
		if (formShowParameter != null) {
			formShowParameter.setCustomParam(OrgBillListCommon.ORG_FUNC_ID, viewMap.get(OrgBillListCommon.ORG_FUNC_ID));
			formShowParameter.setCustomParam(OrgBillListCommon.ORG_VIEW_SCHEME_NUMBER,
					viewMap.get(OrgBillListCommon.ORG_VIEW_SCHEME_NUMBER));
		}
	}

	/**
	 * 获取组织形态的职能类型和方案编码。如果自定参数为空，则去职能类型中取默认方案 initializeOrgView
	 * 
	 * @param defaultViewType 组织类型默认值
	 * @return 返回职能类型和方案编码
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getInitializeOrgView(FormShowParameter formShowParameter, String defaultViewType) {
		Map<String, String> viewMap = new HashMap<String, String>(2);
		if (formShowParameter == null) {
			return viewMap;
		}
		String orgViewType = (String) formShowParameter.getCustomParam(OrgBillListCommon.ORG_FUNC_ID);
		String orgViewSchemeNumber = (String) formShowParameter.getCustomParam(OrgBillListCommon.ORG_VIEW_SCHEME_NUMBER);
		// 是否锁定职能类型
		Boolean hideViewTypeCombo = true;
		if (StringUtils.isBlank(orgViewType) && StringUtils.isBlank(orgViewSchemeNumber)) {
			hideViewTypeCombo = false;
			// 初始职能类型参数
			String initOrgViewType = (String) formShowParameter.getCustomParam(INIT_ORG_FUNC_ID);
			if (StringUtils.isNotBlank(initOrgViewType)) {
				orgViewType = initOrgViewType;
			}
		}
		//如果页面启用了锁定功能，则传递的代码也是锁定，前端不可切换
		Object islockfuncObj = formShowParameter.getCustomParam(PARAM_IS_LOCK_FUNC);
		if (StringUtils.isNotBlank(islockfuncObj) && Boolean.parseBoolean(islockfuncObj.toString())) {
			hideViewTypeCombo = true;
		}
		// Written back so the page later reads the resolved lock flag.
		formShowParameter.setCustomParam(PARAM_IS_LOCK_FUNC, hideViewTypeCombo);

		// When both values are given they are returned as they are, without loading the scheme.
		if (StringUtils.isNotBlank(orgViewType) && StringUtils.isNotBlank(orgViewSchemeNumber)) {
			viewMap.put(OrgBillListCommon.ORG_FUNC_ID, orgViewType);
			viewMap.put(OrgBillListCommon.ORG_VIEW_SCHEME_NUMBER, orgViewSchemeNumber);
			return viewMap;
		}
		QFilter filterArray[] = null;
		// Resolution cases: a blank type with a given scheme loads the scheme by number; a blank
		// scheme loads the default scheme of the type, using defaultViewType when the type is
		// blank too.
		if (StringUtils.isBlank(orgViewType)) {
			if (StringUtils.isBlank(orgViewSchemeNumber)) {
				orgViewType = defaultViewType;
			} else {
				QFilter numberFilter = new QFilter("number", "=", orgViewSchemeNumber);
				filterArray = new QFilter[] { numberFilter };
			}
		}
		if (StringUtils.isBlank(orgViewSchemeNumber)) {
			QFilter treeTypeFilter = new QFilter("treetype", "=", orgViewType);
			QFilter defaultFilter = new QFilter("isdefault", "=", true);
			filterArray = new QFilter[] { treeTypeFilter, defaultFilter };
		}
		if (filterArray != null) {
			// 从缓存加载组织形态方案
			DynamicObject viewObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
					"treetype,isdefault", filterArray);
			// The loaded scheme overrides both values, so a scheme number given alone also sets
			// the type.
			if (viewObject != null) {
				orgViewSchemeNumber = viewObject.getString("number");
				orgViewType = viewObject.getString("treetype");
			}
		}
		// If no scheme is found, or defaultViewType is blank and nothing else was given, the call
		// ends in a business exception about the function type.
		if (StringUtils.isBlank(orgViewType) || StringUtils.isBlank(orgViewSchemeNumber)) {
			throw new KDBizException(BaseMessage.getMessage("M00028",
					ResManager.loadKDString("职能类型", "OrgBillListCommon_1", "bos-org-common")));
		}
		viewMap.put(OrgBillListCommon.ORG_FUNC_ID, orgViewType);
		viewMap.put(OrgBillListCommon.ORG_VIEW_SCHEME_NUMBER, orgViewSchemeNumber);
		return viewMap;
	}

}
