/*
 * Rejects an organization whose multilingual name repeats, in any enabled language, the name of a
 * sibling under the same parent in an organization structure view. validate(ExtendedDataEntity[])
 * first compares the submitted orgs with each other, view by view and parent by parent, using
 * in-memory language-to-name-to-id indexes. Entries that pass then go to validate(Map), which
 * queries the non-frozen existing children of the same parents and compares against their names,
 * taking a submitted org's name over the stored one. validateAfterDelete reads removed structure
 * entries from the change data provider and checks the children of each removed org against the
 * children of its old parent. Each clash is reported through the context's validator handler, at
 * most once per org and view, because errorOrgViewsMap lives for the validator's lifetime.
 */
package kd.bos.org.opplugin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 组织长名称校验器
 */
public class OrgFullNameValidator {
	private static final Log logger = LogFactory.getLog(OrgFullNameValidator.class);
	private final OrgOpContext orgOpContext;
	/**
	 * When true, compareLocaleName reports nothing for a view whose structure entry for the org is
	 * frozen; when false, the freeze flag is not read.
	 */
	private final boolean validateFreezeStatus;
	/**
	 * The context's own map, not a copy: validate(ExtendedDataEntity[]) adds each non-error entity
	 * to it, so the name lookups in getValidateFullNameSubOrg and recordOrgName prefer the
	 * submitted names over stored ones.
	 */
	private final Map<Long, ExtendedDataEntity> dataEntityMap;
	private final IOrgOpValidatorHandler validatorHandler;
	private final OrgChangeDataProvider changeDataProvider;
	/**
	 * Org id to the view ids already reported for that org; compareLocaleName reads and fills it
	 * so a second clash in the same view adds no second message.
	 */
	private final Map<Long, Set<Long>> errorOrgViewsMap;

	public OrgFullNameValidator(final OrgOpContext orgOpContext, final boolean validateFreezeStatus) {
		this.orgOpContext = orgOpContext;
		this.validateFreezeStatus = validateFreezeStatus;
		this.validatorHandler = this.orgOpContext.getValidatorHandler();
		this.changeDataProvider = this.orgOpContext.getChangeDataProvider();
		this.dataEntityMap = this.orgOpContext.getDataEntityMap();
		this.errorOrgViewsMap = new HashMap<>(this.dataEntityMap.size());
	}

	/**
	 * 校验本次提交保存的组织数据
	 *
	 * @param dataEntities
	 */
	public void validate(final ExtendedDataEntity[] dataEntities) {
		// A null or empty batch does nothing, and validate(Map) is not called either.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// View id to parent id to the entities that passed the in-batch check; this is the input
		// for the database check at the end.
		Map<Long, Map<Long, List<ExtendedDataEntity>>> dbViewParentEntryMap = new HashMap<>(64);
		// View id to parent id to language to name to submitted org ids. It is built as the loop
		// runs, so each org is compared only with orgs earlier in the array.
		Map<Long, Map<Long, Map<String, Map<String, List<Long>>>>> viewParentLangNameOrgMap = new HashMap<>(64);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject orgObj = dataEntity.getDataEntity();
			long id = orgObj.getLong("id");
			// Orgs already failed by other validators are neither checked nor indexed, so they
			// can't cause clashes for later orgs.
			if (orgOpContext.getErrorIds().contains(id)) {
				continue;
			}
			this.dataEntityMap.put(id, dataEntity);
			DynamicObject orgBizObj = orgObj.getDynamicObject("orgbizfunction");
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
			for (DynamicObject structureObj : structureCol) {
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (viewObj == null) {
					continue;
				}
				DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
				if (bizObj == null) {
					continue;
				}
				// When the org has a business function, only structure entries whose view belongs
				// to that tree type are checked; with no business function, every view with a tree
				// type is checked.
				if (orgBizObj != null && !Objects.equals(orgBizObj.getPkValue(), bizObj.getPkValue())) {
					continue;
				}
				long viewId = viewObj.getLong("id");
				// Root entries all use parent key 0, so the names of root orgs in one view are
				// compared with each other.
				long parentId = 0L;
				DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
				if (parentObj != null) {
					parentId = parentObj.getLong("id");
				}
				Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap = viewParentLangNameOrgMap
						.computeIfAbsent(viewId, v -> new HashMap<>(dataEntities.length));
				// An entry moves on to the database check only if no in-batch clash was reported
				// for it. Each view is handled on its own, so an org that fails in one view is
				// still checked in its other views.
				if (validate(dataEntity, viewId, parentLangNameOrgMap, parentId)) {
					Map<Long, List<ExtendedDataEntity>> parentOrgMap = dbViewParentEntryMap
							.computeIfAbsent(viewId, k -> new HashMap<>(64));
					List<ExtendedDataEntity> orgObjList = parentOrgMap.computeIfAbsent(parentId,
							k -> new ArrayList<>(64));
					orgObjList.add(dataEntity);
				}
			}
		}
		validate(dbViewParentEntryMap);
	}

	/**
	 * 校验本次提交保存的组织数据
	 *
	 * @param dataEntity
	 *            机构对象
	 * @param viewId
	 *            视图ID
	 * @param parentLangNameOrgMap
	 *            上级的语言名称信息
	 * @param parentId
	 *            上级ID
	 * @return boolean
	 */
	public boolean validate(final ExtendedDataEntity dataEntity, final Long viewId,
			final Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap, final Long parentId) {
		// A true result means nothing was reported. Ignored views return true, so
		// validate(ExtendedDataEntity[]) still queues them, and validate(Map) drops them again
		// before querying.
		if (orgOpContext.getIgnoreFullNameUniqueViewIds().contains(viewId)) {
			return true;
		}
		DynamicObject orgObj = dataEntity.getDataEntity();
		long id = orgObj.getLong("id");
		if (orgOpContext.getErrorIds().contains(id)) {
			return true;
		}
		ILocaleString nameLocaleString = orgObj.getLocaleString("name");
		if (nameLocaleString == null) {
			// An org with no name object is neither checked nor indexed.
			return true;
		}
		Map<String, Map<String, List<Long>>> langNameOrgMap = parentLangNameOrgMap.computeIfAbsent(parentId,
				v -> new HashMap<>());
		// Duplicates are looked up before this org's own names are added, and dbOrgIds is null, so
		// any other submitted org under the same view and parent counts. Example: A then B, both
		// named "Sales" in one language under parent 5 in view 1. A finds nothing and is indexed,
		// then B finds A and is reported.
		Map<String, String> duplicateLanguage = getDuplicateLanguage(id, null, nameLocaleString, langNameOrgMap);
		boolean compareLocaleName = compareLocaleName(viewId, dataEntity, duplicateLanguage, false);
		// Names are indexed even after a clash is reported, so later orgs with the same name are
		// reported too. Blank values are indexed here, but getDuplicateLanguage skips blank names,
		// so they are never looked up.
		for (Entry<String, String> nameEntry : nameLocaleString.entrySet()) {
			Map<String, List<Long>> nameOrgMap = langNameOrgMap.computeIfAbsent(nameEntry.getKey(),
					v -> orgOpContext.isNameCaseInsensitive() ? new CaseInsensitiveMap<>() : new HashMap<>());
			nameOrgMap.computeIfAbsent(nameEntry.getValue(), v -> new ArrayList<>()).add(id);
		}
		return compareLocaleName;
	}

	/**
	 * 校验本次提交保存的组织数据
	 *
	 * @param dbViewParentEntryMap
	 *            数据库视图上级对应的组织实体
	 */
	public void validate(final Map<Long, Map<Long, List<ExtendedDataEntity>>> dbViewParentEntryMap) {
		if (dbViewParentEntryMap == null || dbViewParentEntryMap.isEmpty()) {
			return;
		}
		logger.info("【组织长名称校验器】执行组织结构长名称校验", dbViewParentEntryMap.keySet());
		// 过滤不要验证的视图
		dbViewParentEntryMap.keySet().removeAll(orgOpContext.getIgnoreFullNameUniqueViewIds());
		if (dbViewParentEntryMap.isEmpty()) {
			return;
		}
		Map<Long, Map<Long, List<Long>>> viewParentOrgMap = new HashMap<>(64);
		// 查询编辑保存数据的数据库上级下是否有同名组织
		Map<String, Map<String, List<Long>>> langNameOrgMap = new HashMap<>(64);
		// Fills viewParentOrgMap with the database children of every view and parent pair, and
		// langNameOrgMap with the names of those children.
		getValidateFullNameSubOrg(dbViewParentEntryMap, viewParentOrgMap, langNameOrgMap);
		if (viewParentOrgMap.isEmpty()) {
			return;
		}
		// 已进行校验的错误数据
		List<Long> errorIds = new ArrayList<>(64);
		for (Entry<Long, Map<Long, List<ExtendedDataEntity>>> entry : dbViewParentEntryMap.entrySet()) {
			Long viewId = entry.getKey();
			Map<Long, List<Long>> parentOrgMap = viewParentOrgMap.get(viewId);
			if (parentOrgMap == null) {
				continue;
			}
			Map<Long, List<ExtendedDataEntity>> parentEntryMap = entry.getValue();
			for (Entry<Long, List<ExtendedDataEntity>> parentOrgEntry : parentEntryMap.entrySet()) {
				Long parentId = parentOrgEntry.getKey();
				// 根据数据库上级是否有值，才进行已存在数据的校验
				List<Long> dbOrgIds = parentOrgMap.get(parentId);
				if (dbOrgIds == null) {
					continue;
				}
				List<ExtendedDataEntity> orgEntryList = parentOrgEntry.getValue();
				for (ExtendedDataEntity dataEntity : orgEntryList) {
					DynamicObject orgObj = dataEntity.getDataEntity();
					long orgId = orgObj.getLong("id");
					if (errorIds.contains(orgId)) {
						continue;
					}
					ILocaleString nameLocaleString = orgObj.getLocaleString("name");
					if (nameLocaleString == null) {
						continue;
					}
					// Passing dbOrgIds limits matches to orgs that really are children of this
					// parent in this view. langNameOrgMap is shared by all views and parents, so
					// without this limit a same-named org elsewhere would count. The org's own row
					// is excluded by id.
					Map<String, String> duplicateLanguage = getDuplicateLanguage(orgId, dbOrgIds, nameLocaleString,
							langNameOrgMap);
					if (!compareLocaleName(viewId, dataEntity, duplicateLanguage, false)) {
						errorIds.add(orgId);
					}
				}
			}
		}
	}

	/**
	 * 获取重复的语言，多语言中有一个语言的机构名称与下面的机构名称相同，则添加相应的重复语言信息供提示
	 *
	 * @param orgId
	 *            当前组织ID
	 * @param dbOrgIds
	 *            数据库存在的同级组织ID
	 * @param nameLocaleString
	 *            当前要新增或修改的长名称的多语言数据
	 * @param langNameOrgMap
	 *            所有组织数据的语言名称信息
	 * @return
	 */
	private Map<String, String> getDuplicateLanguage(final long orgId, final List<Long> dbOrgIds,
			final ILocaleString nameLocaleString, final Map<String, Map<String, List<Long>>> langNameOrgMap) {
		// Language key to display name. Only languages present in it can appear in the result, and
		// the result is keyed by display name.
		Map<String, String> languageNameMap = orgOpContext.getDataProvider().getLanguageNameMap();
		// Sorted by display name, so a message that lists several languages has a stable order.
		Map<String, String> duplicateLanguage = new TreeMap<>();
		for (Entry<String, String> nameEntry : nameLocaleString.entrySet()) {
			if (StringUtils.isBlank(nameEntry.getValue())) {
				continue;
			}
			Map<String, List<Long>> nameOrgMap = langNameOrgMap.get(nameEntry.getKey());
			if (nameOrgMap == null) {
				continue;
			}
			List<Long> orgIds = nameOrgMap.get(nameEntry.getValue());
			if (CollectionUtils.isEmpty(orgIds)) {
				continue;
			}
			// 查询是否有数据库同级的有相同名称的机构存在
			boolean isDuplicate = false;
			for (Long id : orgIds) {
				if (id == orgId) {
					continue;
				}
				// A null dbOrgIds, as in the in-batch check, means any other org indexed under the
				// name is a duplicate. Otherwise only ids among the given siblings count.
				if (dbOrgIds == null || dbOrgIds.contains(id)) {
					isDuplicate = true;
					break;
				}
			}
			if (isDuplicate) {
				// A clash in a language missing from languageNameMap is left out of the result, so
				// it is never reported.
				String enableLang = languageNameMap.get(nameEntry.getKey());
				if (enableLang != null) {
					duplicateLanguage.put(enableLang, nameEntry.getValue());
				}
			}
		}
		return duplicateLanguage;
	}

	/**
	 * 比较当前机构的名称按语言和上级相同名称机构是否有重复，有一个语言重复，即判定名称重复
	 *
	 * @param viewId
	 *            视图ID
	 * @param dataEntity
	 *            机构对象
	 * @param duplicateLanguage
	 *            重复的语言名称信息
	 * @param isDeleteView
	 *            是否删除视图
	 * @return
	 */
	private boolean compareLocaleName(final Long viewId, final ExtendedDataEntity dataEntity,
			final Map<String, String> duplicateLanguage, final boolean isDeleteView) {
		if (duplicateLanguage.isEmpty()) {
			return true;
		}
		DynamicObject orgObj = dataEntity.getDataEntity();
		long orgId = orgObj.getLong("id");
		Set<Long> viewIds = errorOrgViewsMap.get(orgId);
		// Already reported for this view. This returns true without a message, so callers don't
		// add the org to their local error lists either.
		if (viewIds != null && viewIds.contains(viewId)) {
			return true;
		}
		DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
		DynamicObject parentObj = null;
		for (DynamicObject structureObj : structureObjCol) {
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			// The parent shown in the message comes from the structure entry for this view. With
			// the freeze check on, the loop goes on to the last matching entry.
			if (viewObj == null || viewObj.getLong("id") != viewId.longValue()) {
				continue;
			}
			parentObj = structureObj.getDynamicObject("viewparent");
			if (!validateFreezeStatus) {
				break;
			}
			// A frozen entry in this view suppresses the error entirely, and nothing is recorded
			// in errorOrgViewsMap.
			if (structureObj.getBoolean("isfreeze")) {
				return true;
			}
		}
		String viewName = getViewNameOfDuplicateError(viewId);
		String parentName = parentObj == null ? "" : parentObj.getString("name");
		Map<String, String> languageNameMap = orgOpContext.getDataProvider().getLanguageNameMap();
		// If the clash includes the current request's language, only that name is shown. Otherwise
		// every clashing language is joined. Example: {English: "Sales", French: "Ventes"} gives
		// "English" + M00067 text + "Sales; French" + M00067 text + "Ventes".
		Object name = duplicateLanguage.get(languageNameMap.get(RequestContext.get().getLang().name()));
		if (name == null) {
			StringBuilder nameSb = new StringBuilder();
			String colon = null;
			for (Entry<String, String> entry : duplicateLanguage.entrySet()) {
				if (colon == null) {
					colon = BaseMessage.getMessage("M00067");
				} else {
					nameSb.append("; ");
				}
				nameSb.append(entry.getKey()).append(colon).append(entry.getValue());
			}
			name = nameSb;
		}
		// The removal variant names the org whose entry was removed; the save variant names the
		// parent instead.
		if (isDeleteView) {
			validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00189", orgObj.getString("name"), viewName, name));
		} else {
			validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00188", viewName, parentName, name));
		}
		// Records the view so later calls for this org and view return true without a message.
		if (viewIds == null) {
			viewIds = new HashSet<>(8);
		}
		viewIds.add(viewId);
		errorOrgViewsMap.put(orgId, viewIds);
		return false;
	}

	/**
	 * For a default view with a tree type, the tree type's fname is shown; otherwise the view's
	 * own name. The result is empty when the provider doesn't know the view.
	 */
	private String getViewNameOfDuplicateError(final long viewId) {
		DynamicObject viewObj = orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewId);
		String viewName = "";
		if (viewObj == null) {
			return viewName;
		}
		DynamicObject bizObj = null;
		if (viewObj.getBoolean("isdefault")) {
			bizObj = viewObj.getDynamicObject("treetypeid");
		}
		if (bizObj == null) {
			viewName = viewObj.getString("name");
		} else {
			viewName = bizObj.getString("fname");
		}
		return viewName;
	}

	/**
	 *
	 * 编辑保存的上级下是否有同名的组织
	 * 
	 * @param dbViewParentEntryMap
	 *            数据库视图上级对应的组织实体
	 * @param viewParentOrgMap
	 *            数据库视图上级对应的组织ID
	 * @param langNameOrgMap
	 *            所有语言对应的名称对应的组织ID信息
	 */
	private void getValidateFullNameSubOrg(final Map<Long, Map<Long, List<ExtendedDataEntity>>> dbViewParentEntryMap,
			final Map<Long, Map<Long, List<Long>>> viewParentOrgMap,
			final Map<String, Map<String, List<Long>>> langNameOrgMap) {
		Set<Long> parentIds = new HashSet<>(64);
		for (Entry<Long, Map<Long, List<ExtendedDataEntity>>> entry : dbViewParentEntryMap.entrySet()) {
			Set<Long> viewParentIds = entry.getValue().keySet();
			parentIds.addAll(viewParentIds);
			Map<Long, List<Long>> parentOrgMap = viewParentOrgMap.computeIfAbsent(entry.getKey(),
					v -> new HashMap<>(viewParentIds.size()));
			for (Long parentId : viewParentIds) {
				// Seeds an empty child list for each requested view and parent pair, so pairs with
				// no database children still exist in the map.
				parentOrgMap.put(parentId, new ArrayList<>());
			}
		}
		QFilter viewFilter = new QFilter("view", "in", dbViewParentEntryMap.keySet());
		QFilter parentFilter = new QFilter("parent", "in", parentIds);
		// Frozen structure entries are left out, so frozen siblings never cause a clash.
		QFilter freezeFilter = new QFilter("isfreeze", "=", false);
		QFilter[] filters = new QFilter[] { viewFilter, parentFilter, freezeFilter };
		Map<Long, ILocaleString> orgNameMap = new HashMap<>(64);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgStructureValidator.getValidateFullNameSubOrg",
				"bos_org_structure", "view,org,parent", filters, "")) {
			Set<Long> orgIds = new HashSet<>(64);
			for (Row row : dataSet) {
				long viewId = row.getLong("view");
				Map<Long, List<Long>> parentOrgMap = viewParentOrgMap.get(viewId);
				if (parentOrgMap == null) {
					continue;
				}
				long parentId = row.getLong("parent");
				List<Long> orgIdList = parentOrgMap.get(parentId);
				if (orgIdList == null) {
					continue;
				}
				long orgId = row.getLong("org");
				// 查找的父节点下的相同名称的组织如果有正在编辑中的，则以编辑的数据信息为准
				ILocaleString orgName = orgNameMap.get(orgId);
				if (orgName == null) {
					// 优先从编辑保存的数据信息中查询组织的名称
					ExtendedDataEntity dataEntity = orgOpContext.getErrorIds().contains(orgId) ? null
							: dataEntityMap.get(orgId);
					if (dataEntity == null) {
						orgIds.add(orgId);
					} else {
						orgName = dataEntity.getDataEntity().getLocaleString("name");
						if (orgName == null) {
							orgIds.add(orgId);
						} else {
							recordOrgName(orgId, orgName, langNameOrgMap);
						}
					}
					orgNameMap.put(orgId, orgName);
				}
				// Every matching row adds its org to the sibling list, whether or not its name was
				// found.
				orgIdList.add(orgId);
			}
			// 查询组织的名称信息
			getValidateFullNameSubOrg(orgIds, langNameOrgMap);
		}
	}

	/**
	 * 查询组织的名称信息
	 *
	 * @param orgIds
	 *            组织ID
	 * @param langNameOrgMap
	 *            所有语言下的组织名称对应组织ID
	 */
	private void getValidateFullNameSubOrg(final Set<Long> orgIds,
			final Map<String, Map<String, List<Long>>> langNameOrgMap) {
		if (orgIds.isEmpty()) {
			return;
		}
		Set<String> select = new HashSet<>(4);
		select.add("id");
		select.add("number");
		select.add("name");
		DynamicObjectType orgDataEntityType = EntityMetadataCache.getSubDataEntityType("bos_org", select);
		// Loads only id, number and name of the remaining orgs through the cached loader, then
		// indexes their names.
		Map<Object, DynamicObject> dbOrgObjMap = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(new Object[orgIds.size()]), orgDataEntityType);
		if (CollectionUtils.isEmpty(dbOrgObjMap)) {
			return;
		}
		// A local cache for this bulk load only; its contents are not returned.
		Map<Long, ILocaleString> orgNameMap = new HashMap<>(dbOrgObjMap.size());
		Collection<DynamicObject> orgObjs = dbOrgObjMap.values();
		for (DynamicObject orgObj : orgObjs) {
			recordOrgName(orgObj, orgNameMap, langNameOrgMap);
		}
	}

	/**
	 *
	 * 组织业务实体转工具内组织信息记录
	 *
	 * @param orgObj
	 *            组织实体对象
	 * @param orgNameMap
	 *            组织名称信息
	 * @param langNameOrgMap
	 *            所有语言下的组织名称对应组织ID
	 */
	private void recordOrgName(final DynamicObject orgObj, final Map<Long, ILocaleString> orgNameMap,
			final Map<String, Map<String, List<Long>>> langNameOrgMap) {
		long orgId = orgObj.getLong("id");
		// Uses the cached name if there is one. Otherwise it takes the submitted entity's name,
		// unless that org failed validation, and falls back to the loaded object's name.
		ILocaleString orgName = orgNameMap.get(orgId);
		if (orgName == null) {
			ExtendedDataEntity dataEntity = orgOpContext.getErrorIds().contains(orgId) ? null
					: dataEntityMap.get(orgId);
			if (dataEntity == null) {
				orgName = orgObj.getLocaleString("name");
			} else {
				orgName = dataEntity.getDataEntity().getLocaleString("name");
			}
			orgNameMap.put(orgId, orgName);
		}
		recordOrgName(orgId, orgName, langNameOrgMap);
	}

	/**
	 *
	 * 记录所有的组织信息
	 * 
	 * @param orgId
	 *            组织ID
	 * @param orgName
	 *            组织名称
	 * @param langNameOrgMap
	 *            所有语言下的组织名称对应组织ID
	 */
	private void recordOrgName(final long orgId, final ILocaleString orgName,
			final Map<String, Map<String, List<Long>>> langNameOrgMap) {
		Boolean isNameCaseInsensitive = orgOpContext.isNameCaseInsensitive();
		Map<String, String> languageNameMap = orgOpContext.getDataProvider().getLanguageNameMap();
		for (Entry<String, String> nameEntry : orgName.entrySet()) {
			// Only non-blank names in languages present in languageNameMap are indexed, which
			// matches what getDuplicateLanguage can report.
			if (StringUtils.isNotBlank(nameEntry.getValue()) && languageNameMap.containsKey(nameEntry.getKey())) {
				Map<String, List<Long>> nameOrgMap = langNameOrgMap.computeIfAbsent(nameEntry.getKey(),
						v -> isNameCaseInsensitive ? new CaseInsensitiveMap<>(64) : new HashMap<>(64));
				nameOrgMap.computeIfAbsent(nameEntry.getValue(), v -> new ArrayList<>(64)).add(orgId);
			}
		}
	}

	/**
	 * 删除后的校验
	 *
	 */
	public void validateAfterDelete() {
		// 本次提交保存的数据中，被移除的数据上移一级的机构信息，用于比对本次提交保存之后，上移一级的机构是否有名称转移到被移除机构下就不需要校验
		// 视图ID->数据库上级机构的长编号->数据库当前机构ID->数据库上级ID
		Map<Long, TreeMap<String, Map<Long, Long>>> deletedViewLongNumberOrgParentMap = new TreeMap<>();
		// 本次提交保存的数据中，被移除的数据上移一级的机构信息，用于比对本次提交保存之后，上移一级的机构是否有名称转移到被移除机构下就不需要校验
		// 视图ID->被移除的机构ID
		Map<Long, List<Long>> deletedViewOrgMap = new HashMap<>(64);
		//删除组织和老的上级组织
		Set<Long> orgAndOldParentIds = new HashSet<>(dataEntityMap.size());
		
		// Fills the three collections from structure entries removed in this save. Views that skip
		// the full-name check, and orgs that were leaves before, are left out.
		filterMoveUpOrg(deletedViewLongNumberOrgParentMap, deletedViewOrgMap, orgAndOldParentIds);
		logger.info("【组织长名称校验器】执行组织移动后的长名称校验", orgAndOldParentIds.size());
		// Nothing relevant was removed, so there are no children to compare.
		if (orgAndOldParentIds.isEmpty()) {
			return;
		}
		// 移出的组织机构中上移一级的机构
		// 所有机构名称信息
		Map<Long, ILocaleString> orgNameMap = new HashMap<>();
		// 所有语言下的组织名称对应组织ID
		Map<String, Map<String, List<Long>>> langNameOrgMap = new HashMap<>(orgAndOldParentIds.size());
		// 数据库视图上级对应的组织ID
		Map<Long, Map<Long, List<Long>>> viewParentOrgMap = new HashMap<>(64);
		// Loads the non-frozen children, in the affected views, of each removed org and of each
		// old parent. It indexes all their names and groups child ids by view and parent.
		getMoveUpOrg(deletedViewOrgMap.keySet(), orgAndOldParentIds, orgNameMap, langNameOrgMap, viewParentOrgMap);
		// 已进行校验的错误数据
		List<Long> errorIds = new ArrayList<>(64);
		for (Entry<Long, TreeMap<String, Map<Long, Long>>> viewEntry : deletedViewLongNumberOrgParentMap.entrySet()) {
			Long viewId = viewEntry.getKey();
			Map<Long, List<Long>> parentOrgMap = viewParentOrgMap.get(viewId);
			if (CollectionUtils.isEmpty(parentOrgMap)) {
				continue;
			}
			// Removing the view's entry means each view's removed-org list is read once. Views
			// without removals get an empty list, so nothing is filtered out.
			List<Long> deletedOrgIds = deletedViewOrgMap.remove(viewId);
			deletedOrgIds = deletedOrgIds == null ? new ArrayList<>(0) : deletedOrgIds;
			Map<String, Map<Long, Long>> longNumberOrgMap = viewEntry.getValue();
			String longNumber = null;
			for (Entry<String, Map<Long, Long>> orgEntry : longNumberOrgMap.entrySet()) {
				// Keys are old long numbers in sorted order, so a descendant such as "01!02" comes
				// right after "01". A key that extends the last processed one with "!" is skipped.
				// Example: "01", "01!02", "01!02!05", "03" gives checks for "01" and "03" only.
				if (longNumber == null || !orgEntry.getKey().startsWith(longNumber + "!")) {
					longNumber = orgEntry.getKey();
					Map<Long, Long> orgOldParentMap = orgEntry.getValue();
					compareMoveUpOrgName(viewId, orgNameMap, langNameOrgMap, orgOldParentMap, parentOrgMap,
							deletedOrgIds, errorIds);
				}
			}
		}
	}

	/**
	 *
	 * 比较移动上移机构是否名称有和同级组织相同的
	 * 
	 * @param viewId
	 *            视图ID
	 * @param orgNameMap
	 *            所有机构名称信息
	 * @param langNameOrgMap
	 *            所有语言下的组织名称对应组织ID
	 * @param orgOldParentMap
	 *            移动组织和原始上级
	 * @param parentOrgMap
	 *            所有上级ID对应下面的组织ID信息
	 * @param deletedOrgIds
	 *            删除的组织ID信息
	 * @param errorIds
	 *            已进行校验的错误数据
	 */
	private void compareMoveUpOrgName(final long viewId, final Map<Long, ILocaleString> orgNameMap,
			final Map<String, Map<String, List<Long>>> langNameOrgMap, final Map<Long, Long> orgOldParentMap,
			final Map<Long, List<Long>> parentOrgMap, final List<Long> deletedOrgIds, final List<Long> errorIds) {
		for (Entry<Long, Long> parentEntry : orgOldParentMap.entrySet()) {
			Long orgId = parentEntry.getKey();
			// 当前机构不在提交保存的数据中，则不需要再进行长名称校验
			ExtendedDataEntity dataEntity = dataEntityMap.get(orgId);
			if (dataEntity == null) {
				continue;
			}
			/*
			 * 移动机构的上级，和同级的源头上级进行名称比对
			 * 
			 * 比如3级的组织移动到了5级，其下有6级的组织，将6级的组织与3级的组织上级再进行比对
			 */
			List<Long> moveUpOrgIds = parentOrgMap.get(orgId);
			List<Long> sameLevelOrgIds = parentOrgMap.get(parentEntry.getValue());
			if (CollectionUtils.isEmpty(moveUpOrgIds) || CollectionUtils.isEmpty(sameLevelOrgIds)) {
				continue;
			}
			// 过滤除去移出的组织ID信息
			// 当本次移出的组织包含的名称在本次提交保存挪到其他地方时，不进行长名称校验
			// 比如移动组织到X的下面，而另一个移动组织是X的上级
			moveUpOrgIds.removeAll(deletedOrgIds);
			sameLevelOrgIds.removeAll(deletedOrgIds);
			if (moveUpOrgIds.isEmpty() || sameLevelOrgIds.isEmpty()) {
				// 上移一级的机构ID为空，或者移动的同级机构ID为空
				continue;
			}
			for (Long subOrgId : moveUpOrgIds) {
				if (errorIds.contains(subOrgId)) {
					continue;
				}
				ILocaleString nameLocaleString = orgNameMap.get(subOrgId);
				if (nameLocaleString == null) {
					continue;
				}
				Map<String, String> duplicateLanguage = getDuplicateLanguage(subOrgId, sameLevelOrgIds,
						nameLocaleString, langNameOrgMap);
				// Passes true for the removal message. compareLocaleName keys errorOrgViewsMap by
				// the removed org's id, so after the first clash for that org in a view, its other
				// children report nothing.
				if (!compareLocaleName(viewId, dataEntity, duplicateLanguage, true)) {
					errorIds.add(subOrgId);
				}
			}
		}
	}

	/**
	 *
	 * 过滤移动的数据
	 * 
	 * @param deletedViewLongNumberOrgParentMap
	 *            删除的视图和机构信息
	 * @param deletedViewOrgMap
	 *            删除的视图和机构信息
	 * @param orgAndOldParentIds
	 *            移动的机构信息或其上级
	 */
	private void filterMoveUpOrg(final Map<Long, TreeMap<String, Map<Long, Long>>> deletedViewLongNumberOrgParentMap,
			final Map<Long, List<Long>> deletedViewOrgMap,final Set<Long> orgAndOldParentIds) {
		// Org id to collection name to change kind to view id to field name to change; only the
		// "delete" changes of "structure" are used here.
		Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = this.changeDataProvider.getData();
		for (Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> orgEntry : data.entrySet()) {
			Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = orgEntry.getValue().get("structure");
			if (structureMap == null) {
				continue;
			}
			Map<Long, Map<String, OrgChangeData>> deleteViewMap = structureMap.get("delete");
			if (deleteViewMap == null) {
				continue;
			}
			for (Entry<Long, Map<String, OrgChangeData>> viewEntry : deleteViewMap.entrySet()) {
				Long viewId = viewEntry.getKey();
				if (this.orgOpContext.getIgnoreFullNameUniqueViewIds().contains(viewId)) {
					continue;
				}
				Map<String, OrgChangeData> changeDataMap = viewEntry.getValue();
				OrgChangeData leafChangeData = changeDataMap.get("isleaf");
				// An entry removed from an org that was a leaf leaves no children behind, so there
				// is nothing to check.
				if (leafChangeData != null && (boolean) leafChangeData.getOldValue()) {
					// 子节点都是清空上级信息，下级移走之后，上级没有设置为子节点不需要进行校验
					continue;
				}
				// Without an old long number the entry can't be ordered by hierarchy, so it is
				// skipped.
				OrgChangeData longNumberChangeData = changeDataMap.get("longnumber");
				if (longNumberChangeData == null) {
					continue;
				}
				Long orgId = orgEntry.getKey();
				List<Long> deletedOrgIds = deletedViewOrgMap.computeIfAbsent(viewId, v -> new ArrayList<>());
				deletedOrgIds.add(orgId);
				Map<String, Map<Long, Long>> longNumberOrgMap = deletedViewLongNumberOrgParentMap
						.computeIfAbsent(viewEntry.getKey(), v -> new TreeMap<>());
				Map<Long, Long> orgOldParentMap = new HashMap<>(1);
				orgAndOldParentIds.add(orgId);
				// Both the removed org and its old parent go into orgAndOldParentIds, so
				// getMoveUpOrg loads the children of both.
				Long oldParentId = (Long) viewEntry.getValue().get("viewparent").getOldValue();
				orgAndOldParentIds.add(oldParentId);
				orgOldParentMap.put(orgId, oldParentId);
				// Keyed by old long number, so entries sort in tree order within the view for the
				// prefix skip in validateAfterDelete.
				longNumberOrgMap.put((String) longNumberChangeData.getOldValue(), orgOldParentMap);
			}
		}
	}
	/**
	 *
	 * 获取所有的上移机构
	 * 
	 * @param viewIds
	 *            视图ID
	 * @param orgAndOldParentIds
	 *            编辑保存的机构信息
	 * @param orgNameMap
	 *            组织名称
	 * @param langNameOrgMap
	 *            所有语言下的组织名称对应组织ID
	 * @param viewParentOrgMap
	 *            数据库视图上级对应的组织ID
	 *
	 */
	private void getMoveUpOrg(final Set<Long> viewIds, final Set<Long> orgAndOldParentIds,
			final Map<Long, ILocaleString> orgNameMap, final Map<String, Map<String, List<Long>>> langNameOrgMap,
			final Map<Long, Map<Long, List<Long>>> viewParentOrgMap) {
		String selectFields = "view,org,parent";
		QFilter viewFilter = new QFilter("view", "in", viewIds);
		QFilter parentFilter = new QFilter("parent", "in", orgAndOldParentIds);
		QFilter freezeFilter = new QFilter("isfreeze", "=", false);
		QFilter[] filters = new QFilter[] { freezeFilter, viewFilter, parentFilter };
		// Uses a full load, not a DataSet, so the referenced view, org and parent objects, and the
		// org's names, are available directly.
		DynamicObject[] structureObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
		if (structureObjArr == null || structureObjArr.length == 0) {
			return;
		}
		int count = orgAndOldParentIds.size();
		for (DynamicObject structureObj : structureObjArr) {
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			DynamicObject orgObj = structureObj.getDynamicObject("org");
			if (viewObj == null || orgObj == null) {
				continue;
			}
			long viewId = viewObj.getLong("id");
			long orgId = orgObj.getLong("id");
			// Names are indexed before the parent check, so even an org with no parent can be
			// matched by name, though it joins no sibling list.
			recordOrgName(orgObj, orgNameMap, langNameOrgMap);
			DynamicObject parentObj = structureObj.getDynamicObject("parent");
			if (parentObj == null) {
				// 根节点忽略
				continue;
			}
			Map<Long, List<Long>> parentOrgMap = viewParentOrgMap.computeIfAbsent(viewId, v -> new HashMap<>(count));
			// Groups child org ids by view and parent id. compareMoveUpOrgName uses it both for a
			// removed org's children and for its old parent's children.
			parentOrgMap.computeIfAbsent(parentObj.getLong("id"), v -> new ArrayList<>(count)).add(orgId);
		}
	}
}
