/*
 * Runs the business checkers registered for an operation against a set of organizations and views,
 * and collects their error messages keyed by organization ID, then view ID. The public execute
 * checks its inputs and loads the enabled checker registrations for the operation and views. For
 * each checker it works out which views to check, calls the checker through a DispatchService
 * looked up by the checker's app number, and folds the result into one map with mergeResult. A
 * checker that throws becomes an error message recorded for every organization and view it covers.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 
 *<br>【组织业务校验器工具类】</br>
 *
 */
public class OrgCheckerUtils {

	private OrgCheckerUtils() {
		super();
	}
	
	private static final Log logger = LogFactory.getLog(OrgCheckerUtils.class);
	
	public static final String ENTITY_BOS_ORG_CHECKERREGISTER = "bos_org_checkerregister";

	/**
	 * 应用ID
	 */
	public static final String APP = "app";

	/**
	 * 工厂类
	 */
	public static final String SERVICE_FACTORY = "servicefactory";

	/**
	 * 服务名称
	 */
	public static final String SERVICE_NAME = "servicename";

	/**
	 * 调用方法
	 */
	public static final String METHOD = "method";

	/** 校验业务对象清理前的业务校验器方法名称 */
	public static final String CHECK_BIZ_CLEAR = "checkBizClear";

	/**
	 * 校验器校验方法
	 */
	public static final String VALIDATE = "validate";
	
	public static final String BATCH_CHECK_BIZ_CLEAR = "batchCheckBizClear";
		
	/**
	 * 
	 *<br>组织业务校验器工具类。</br>
	 *
	 * @param operation  注册交易操作编码。
	 * @param orgIds  组织ID列表。
	 * @param viewIds  组织视图ID列表。
	 * @param operationParams  业务校验器校验参数。（校验“validate”方法使用）
	 * @return Map<Long, Map<Long, Set<String>>> 校验器校验结果。（组织ID - 视图ID - 错误消息列表）
	 */
	public static Map<Long, Map<Long, Set<String>>> execute(String operation, List<Long> orgIds,
			List<Long> viewIds, Map<String, Object> operationParams) {
		// A blank operation, empty orgIds or empty viewIds each return an empty mutable map, so
		// callers never receive null.
		if (StringUtils.isBlank(operation)) {
			logger.info("【组织业务校验器工具类】“操作”为空，忽略校验器校验。");
			return new HashMap<>(0);
		}

		if (CollectionUtils.isEmpty(orgIds)) {
			logger.info("【组织业务校验器工具类】“组织ID”为空，忽略校验器校验。");
			return new HashMap<>(0);
		}
		
		if (CollectionUtils.isEmpty(viewIds)) {
			logger.info("【组织业务校验器工具类】“视图ID”为空，忽略校验器校验。");
			return new HashMap<>(0);
		}

		// Each checker is run on its own, and the private execute catches its exceptions, so one
		// failing checker does not stop the rest.
		Map<Object, DynamicObject> checkerObjMap = getBizCheckers(operation, viewIds);
		Map<Long, Map<Long, Set<String>>> orgViewErrorMap = new HashMap<>(orgIds.size());
		// A null argument is replaced with a case-insensitive map, so checkers always receive a
		// non-null parameter map.
		if (operationParams == null) {
			operationParams = new CaseInsensitiveMap();
		}
		for (Entry<Object, DynamicObject> checkerEntry : checkerObjMap.entrySet()) {
			DynamicObject checkerObj = checkerEntry.getValue();
			// No handler is passed, so results are only merged; the same message from two checkers
			// for one organization and view collapses into one set entry.
			mergeResult(orgViewErrorMap, execute(checkerObj, orgIds, getValidateViewIds(checkerObj, viewIds), operationParams), null);
		}
		
		logger.info("【组织业务校验器工具类】执行结果：" + orgViewErrorMap);
		return orgViewErrorMap;
	}
		
	/**
	 * 
	 *<br>执行此校验器校验。</br>
	 *
	 * @param checkerObj  校验器信息。
	 * @param orgIds  组织ID列表。
	 * @param viewIds  视图ID列表。
	 * @param operationParams  业务校验器校验参数。
	 * @return Map<Long, Map<Long, Set<String>>> 校验器校验结果。（组织ID - 视图ID - 错误消息列表）
	 */
	private static Map<Long, Map<Long, Set<String>>> execute(DynamicObject checkerObj, List<Long> orgIds,
			List<Long> viewIds, Map<String, Object> operationParams) {
		if (checkerObj == null) {
			return new HashMap<>(0);
		}

		DynamicObject appObj = checkerObj.getDynamicObject(APP);
		if (appObj == null) {
			logger.info("【组织业务校验器工具类】" + checkerObj.getString("number") + "：应用ID为空，忽略校验器校验。");
			return new HashMap<>(0);
		}

		Map<Long, Map<Long, Set<String>>> orgViewErrorMap = new HashMap<>(orgIds.size());
		String factory = checkerObj.getString(SERVICE_FACTORY).trim();
		String appId = appObj.getString("number");
		String serviceName = checkerObj.getString(SERVICE_NAME).trim();
		String method = checkerObj.getString(METHOD);
		try {
			// The service is resolved from the checker's app number, so the call is dispatched to
			// that app.
			DispatchService service = ServiceLookup.lookup(DispatchService.class, appId);
			// A "validate" checker is called once per view with (viewId, orgIds, operationParams),
			// so two views mean two calls; a result that is not a Map is ignored.
			if (VALIDATE.equals(method)) {
				for (Long viewId : viewIds) {
					Object result = service.invoke(factory, serviceName, method,
							new Object[] { viewId, orgIds, operationParams });
					if (result instanceof Map) {
						mergeResult(orgViewErrorMap, (Map<Long, Map<Long, Set<String>>>) result);
					}
				}
			} else {
				// "batchCheckBizClear" receives the organization ID plus the view numbers, while
				// other methods receive only the organization ID; either way there is one call per
				// organization, and the single returned error is copied to every view.
				boolean multiView = BATCH_CHECK_BIZ_CLEAR.equals(method);
				for (Long orgId : orgIds) {
					Object error;
					if (multiView) {
						// 传递视图编码
						 error = service.invoke(factory, serviceName, method, new Object[] { orgId, getViewNumberById(viewIds) });
					} else {
						error = service.invoke(factory, serviceName, method, new Object[] { orgId });
					}
					
					putError(orgViewErrorMap, error, orgId, viewIds);
				}
			}

		} catch (Exception e) {
			// Any exception, including a failed lookup, becomes the M00075 message with the
			// checker number and exception text for every organization and view; entries gathered
			// before the failure remain in the map.
			String errorMsg = OrgMessage.getMessage("M00075", checkerObj.getString("number"), e.getMessage());
			logger.info("【组织业务校验器工具类】" + errorMsg);
			for (Long orgId : orgIds) {
				putError(orgViewErrorMap, errorMsg, orgId, viewIds);
			}
		}
		return orgViewErrorMap;
	}

	 /**
     * 查询当前操作对应的所有可用业务校验器。
     *
     * @param operation  注册交易操作编码。
	 * @param viewIds  视图ID列表。
     * @return Map<Object, DynamicObject>  业务校验器列表。
     */
    private static Map<Object, DynamicObject> getBizCheckers(String operation, List<Long> viewIds) {
        // The view and app fields loaded here are read later by getValidateViewIds and the private
        // execute.
        String selectFields = "id,number,view,operation,app,servicefactory,servicename,method";
        // 可用
        QFilter enableFilter =  new QFilter("enable", "=", Boolean.TRUE);
        // 操作
        QFilter opFilter = new QFilter("operation", "=", operation);
        // 视图
		List<Long> allViewIds = new ArrayList<>(viewIds);
		// Adding 0L to a copy of the list also matches checkers registered with view 0, and it
		// leaves the caller's list unchanged.
		allViewIds.add(0L);
        QFilter viewFilter = new QFilter("view", "in", allViewIds);
        QFilter[] filters = new QFilter[] { enableFilter, opFilter, viewFilter};
		return BusinessDataServiceHelper.loadFromCache(ENTITY_BOS_ORG_CHECKERREGISTER, selectFields, filters);
    }

	/**
	 * 
	 *<br>确定设置了校验视图的校验器校验视图。</br>
	 *
	 * @param checkerObj  校验器信息。
	 * @param viewIds  入参视图ID列表。
	 * @return List<Long>  校验视图ID列表。
	 */
	private static List<Long> getValidateViewIds(DynamicObject checkerObj, List<Long> viewIds) {
		DynamicObject viewObj = checkerObj.getDynamicObject("view");
		// 未设置校验视图，直接返回
		if (viewObj == null) {
			// A checker with no view set checks all requested views; one bound to a view checks
			// only that view.
			return viewIds;
		}
		// 仅校验指定视图
		List<Long> validateViewIds = new ArrayList<>(1);
		validateViewIds.add(viewObj.getLong("id"));
		return validateViewIds;
	}
	
	/**
	 * 
	 *<br>视图ID转视图编码。</br>
	 *
	 * @param viewIds  组织视图ID列表。
	 * @return 视图编码列表。
	 */
	private static List<String> getViewNumberById(List<Long> viewIds) {
		List<String> viewNumberList = new ArrayList<>(viewIds.size());
		// The view schema records are loaded by ID; IDs with no record are dropped, and the
		// numbers follow the map's iteration order, not the order of viewIds.
		Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper.loadFromCache(viewIds.toArray(new Object[0]),
				"bos_org_viewschema");
		for (Entry<Object, DynamicObject> entry : viewObjMap.entrySet()) { 
			DynamicObject viewObj = entry.getValue();
			if (viewIds.contains(viewObj.getPkValue())) {
				viewNumberList.add(viewObj.getString("number"));
			}
		}
		return viewNumberList;
	}

	/**
	 * 
	 *<br>追加组织错误信息。</br>
	 *
	 * @param orgViewErrorMap  组织错误信息列表。（组织ID - 视图ID - 错误信息）
	 * @param error  错误信息。
	 * @param orgId  组织ID。
	 * @param viewIds  视图ID列表。
	 */
	private static void putError(Map<Long, Map<Long, Set<String>>> orgViewErrorMap, Object error, long orgId,
			List<Long> viewIds) {
		// A null or blank error means the check passed, so nothing is recorded and an organization
		// with no errors is absent from the result.
		if (StringUtils.isBlank(error)) {
			return;
		}

		// 存在错误信息，则压入
		Map<Long, Set<String>> viewErrorMap = orgViewErrorMap.computeIfAbsent(orgId, v ->new HashMap<>(64));
		for (Long viewId : viewIds) {
			viewErrorMap.computeIfAbsent(viewId, v -> new LinkedHashSet<>(4)).add(error.toString());
		}
	}
	
	/**
	 * 
	 *<br>合并错误信息。</br>
	 *@see OrgCheckerUtils#mergeResult(Map, Map, IBaseCallbackHandler)
	 *
	 * @param originalMap  原始错误数据。
	 * @param currentMap  需合并错误数据。
	 */
	public static void mergeResult(Map<Long, Map<Long, Set<String>>> originalMap, Map<Long, Map<Long, Set<String>>> currentMap) {
		mergeResult(originalMap, currentMap, null);
	}
	
	/**
	 * 
	 *<br>合并错误信息。</br>
	 *
	 * @param originalMap  原始错误数据。
	 * @param currentMap  需合并错误数据。
	 * @param customHandler  自定义后续处理。
	 */
	@SuppressWarnings("unchecked")
	public static void mergeResult(Map<Long, Map<Long, Set<String>>> originalMap, Map<Long, Map<Long, Set<String>>> currentMap, IBaseCallbackHandler customHandler) {
		// A null currentMap is ignored, and empty inner maps or sets are skipped, so no empty
		// entries are created in originalMap.
		if (currentMap == null) {
			return;
		}
		
		for (Entry<Long, Map<Long, Set<String>>> orgEntry : currentMap.entrySet()) {
			Map<Long, Set<String>> viewErrorMap = orgEntry.getValue();
			if (CollectionUtils.isEmpty(viewErrorMap)) {
				continue;
			}
			
			for (Entry<Long, Set<String>> viewEntry : viewErrorMap.entrySet()) {
				Set<String> errorList = viewEntry.getValue();
				if (CollectionUtils.isEmpty(errorList)) {
					continue;
				}
				
				// 合并校验结果
				if (originalMap != null) {
					// The merge only happens when originalMap is not null; with a null
					// originalMap, only the handler sees the errors.
					Map<Long, Set<String>> oriViewErrorMap = originalMap.computeIfAbsent(orgEntry.getKey(), v ->new HashMap<>(64));
					oriViewErrorMap.computeIfAbsent(viewEntry.getKey(), v -> new LinkedHashSet<>()).addAll(errorList);							
				}
				
				// 支持自定义后续处理
				if (customHandler != null) {
					// The handler is called once per message per view, so a message listed under
					// two views is handled twice.
					for (String error : errorList) {
						customHandler.handle(error);
					}
				}
			}
		}
	}

}
