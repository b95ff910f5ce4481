/*
 * Compares organizations being saved with their stored originals. It assigns primary keys to new
 * organizations and new structure rows, and records the differences it finds in the change-data
 * provider taken from the operation context. compare() is the entry point. It walks the targets
 * once to renumber structure rows, attach view-org objects and add default views 15 and 16. Then
 * it loads missing originals, generates organization IDs before row IDs, and diffs stored
 * organizations field by field and view by view. Helpers depend on state set by init(), so they
 * only work inside compare().
 */
package kd.bos.org.opplugin.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.OrgTreeOrder;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * <h3>组织保存数据比较类</h3>
 * <h4>说明：</h4>
 * <li>
 *      比较保存的组织与数据库中的原始数据, 预置新增组织及分录的主键, 并记录变更
 *</li>
 */
public class OrgComparator {
	private static final Log logger = LogFactory.getLog(OrgComparator.class);
	/**
	 * 原始组织数据
	 */
	private final Map<Object, DynamicObject> sourceOrgMap;
	/**
	 * Organizations to be saved; never null after construction, because a null argument becomes an
	 * empty list.
	 */
	private final Collection<DynamicObject> targetOrgList;

	/**
	 * Set in init(); receives new organization IDs, added and removed views, and property changes.
	 */
	private OrgChangeDataProvider changeDataProvider;
	/**
	 * Filled lazily by getTopNewOrgUnitIds() on first use. It is then reused for the comparator's
	 * lifetime, including later compare() calls, because init() does not reset it.
	 */
	private List<Long> topNewOrgUnitIds;
	/**
	 * Captured once per compare() in init(), so all audit fields set during one run carry the same
	 * user and timestamp.
	 */
	private long currentUserId;
	private Date currentDate;
	/**
	 * Per view ID, maps organization IDs to the org objects already placed in that view during
	 * this run; addStructureObj uses it to resolve parents of copied rows.
	 */
	private Map<Long, Map<Long, DynamicObject>> findParentViewOrgObjMap;
	/**
	 *当前上下文
	 */
	private final OrgOpContext orgOpContext;
	/**
	 * <h3>构造函数</h3>
	 * @param orgOpContext  当前上下文
	 * @param sourceOrgMap 原始数据
	 * @param targetOrgList 目标数据
	 */
	public OrgComparator(OrgOpContext orgOpContext, Map<Object, DynamicObject> sourceOrgMap, Collection<DynamicObject> targetOrgList) {
		this.orgOpContext = orgOpContext;
		// The caller's map is kept by reference, so originals added later by loadSourceOrg also
		// appear in it; only a null argument gets a fresh map.
		this.sourceOrgMap = sourceOrgMap == null ? new HashMap<>() : sourceOrgMap;
		this.targetOrgList = targetOrgList == null ? new ArrayList<>() : targetOrgList;
	}

	/**
	 * <h3>比较并标注数据变化</h3>
	 */
	public void compare() {
		// Empty input returns before init(), so the change provider is never touched.
		if (CollectionUtils.isEmpty(targetOrgList)) {
			return;
		}
		init();
		int count = targetOrgList.size();
		List<Long> needLoadIds = new ArrayList<>(count);
		Map<Long, DynamicObject> fromDataBaseOrgMap = new HashMap<>(count);
		List<DynamicObject> addNewOrgList = new ArrayList<>(count);
		List<DynamicObject> newStructureObjList = new ArrayList<>(count * 64);
		Map<DynamicObject, List<DynamicObject>> emptyPkViewOrgMap = new HashMap<>(count);
		// 取首个组织的实体类型, 用于生成主键和加载原始数据
		IDataEntityType orgEntityType = null;
		DynamicObjectType orgDynamicObjectType = null;

		// Each organization is classified as stored (it has a database state) or new. Stored ones
		// whose original is not yet in sourceOrgMap are queued for one batch load.
		for (DynamicObject orgObj : targetOrgList) {
			long id = orgObj.getLong("id");
			if (orgEntityType == null) {
				orgEntityType = orgObj.getDataEntityType();
			}
			if (orgDynamicObjectType == null) {
				orgDynamicObjectType = orgObj.getDynamicObjectType();
			}
			boolean orgFromDatabase = orgObj.getDataEntityState().getFromDatabase();
			if (orgFromDatabase) {
				fromDataBaseOrgMap.put(id, orgObj);
				if (!sourceOrgMap.containsKey(id)) {
					needLoadIds.add(id);
				}
			} else {
				addNewOrgList.add(orgObj);
			}
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
			Map<Long, DynamicObject> currentViewStructMap = new HashMap<>(structureCol.size());
			int seq = 1;
			for (DynamicObject structureObj : structureCol) {
				if (!structureObj.getDataEntityState().getFromDatabase()) {
					newStructureObjList.add(structureObj);
				}
				// Renumbers rows 1..n in collection order, overwriting any incoming sequence; rows
				// appended by addDefaultView below come after this loop and are not renumbered.
				structureObj.set("seq", seq++);
				prepareViewOrg(orgObj, structureObj, emptyPkViewOrgMap);
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (viewObj != null) {
					long viewId = viewObj.getLong("id");
					currentViewStructMap.put(viewId, structureObj);
				}
			}
			// This reads sourceOrgMap before loadSourceOrg runs, so only originals supplied to the
			// constructor contribute stored views here; for a new organization or a missing
			// original the map is empty.
			Map<Long, DynamicObject> dbViewStructureMap = getDbViewStructureMap(orgFromDatabase, orgObj);
			// Rows created for default views 15 and 16 are new, so they join the list that
			// receives generated IDs and audit fields.
			newStructureObjList.addAll(addDefaultView(structureCol, dbViewStructureMap, currentViewStructMap));
		}

		// Order matters. Originals are loaded before the diff needs them. Organization IDs,
		// including those of view-org copies parked by prepareViewOrg, are set before structure
		// rows are keyed and reported. The comparison runs last.
		loadSourceOrg(needLoadIds, orgDynamicObjectType);
		prepareAddNewOrg(addNewOrgList, orgEntityType, emptyPkViewOrgMap);
		prepareAddNewStructure(newStructureObjList);
		compareFromDataBase(fromDataBaseOrgMap);
	}

	/**
	 * Must run before any helper, because helpers read the provider, user, date and parent cache
	 * set here.
	 */
	private void init() {
		changeDataProvider = orgOpContext.getChangeDataProvider();
		currentDate = new Date();
		currentUserId = RequestContext.get().getCurrUserId();
		findParentViewOrgObjMap = new HashMap<>(64);
	}

	/**
	 * 从缓存中加载组织
	 * @param ids 组织ID
	 * @param orgDynamicObjectType 组织类型数据
	 */
	private void loadSourceOrg(List<Long> ids, DynamicObjectType orgDynamicObjectType) {
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}

		// All IDs are loaded with the first organization's type, so the batch assumes the targets
		// share one entity type; a null result leaves sourceOrgMap unchanged.
		Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(new Object[ids.size()]), orgDynamicObjectType);
		if (orgObjMap != null) {
			sourceOrgMap.putAll(orgObjMap);
		}

	}
	/**
	 * 为分录补充视图组织对象
	 * @param orgObj 组织对象
	 * @param structureObj 分录对象
	 * @param emptyPkViewOrgMap 尚无主键的组织及其视图组织对象
	 */
	private void prepareViewOrg(DynamicObject orgObj, DynamicObject structureObj,  Map<DynamicObject, List<DynamicObject>> emptyPkViewOrgMap) {
		// An existing view-org object is left untouched; only rows without one get a copy of the
		// owning organization.
		if (structureObj.get("vieworg") != null) {
			return;
		}
		BasedataProp orgPro = (BasedataProp)structureObj.getDynamicObjectType().getProperty("vieworg");
		DynamicObject viewOrgObj = new DynamicObject((DynamicObjectType)orgPro.getComplexType());
		DynamicObjectUtils.copy(orgObj, viewOrgObj);
		long id = orgObj.getLong("id");
		// An organization with ID 0 has no key yet, so its view-org copies are parked under the
		// org object and get the key in prepareAddNewOrg; otherwise the ID is copied now.
		if (id == 0) {
			emptyPkViewOrgMap.computeIfAbsent(orgObj, k -> new ArrayList<>()).add(viewOrgObj);
		} else {
			viewOrgObj.set("id", id);
		}
		structureObj.set("vieworg", viewOrgObj);
	}

	/**
	 * 预置新增组织的ID
	 * @param emptyPkObjList
	 * @param emptyViewOrgMap
	 */
	private void prepareAddNewOrg(List<DynamicObject> emptyPkObjList, IDataEntityType orgEntityType, Map<DynamicObject, List<DynamicObject>> emptyViewOrgMap) {
		int size = emptyPkObjList.size();
		if (size == 0) {
			return;
		}
		logger.info("【组织结构分录构建类】执行组织主键预置" + size);
		// One ID is generated per new organization, but slot i is used only when organization i
		// still has ID 0, so preset IDs are kept. Example: with three new orgs where the second
		// already has 500, it keeps 500, the others take ids[0] and ids[2], and ids[1] stays
		// unused.
		long[] ids = ORM.create().genLongIds(orgEntityType, size);
		for (int i = 0; i < size; i++) {
			DynamicObject orgObj = emptyPkObjList.get(i);
			long id = orgObj.getLong("id");
			if (id == 0) {
				id = ids[i];
				orgObj.set("id", id);
			}
			// 记录新增组织ID
			changeDataProvider.getAddNewOrgIds().add(id);
			// A missing master ID defaults to the organization's own ID. Audit fields are filled
			// only when no creator is set, so values already present are preserved.
			if (orgObj.getLong("masterid") == 0) {
				orgObj.set("masterid", id);
			}
			if (orgObj.get("creator") == null) {
				orgObj.set("creator", currentUserId);
				orgObj.set("createtime", currentDate);
				orgObj.set("modifier", currentUserId);
				orgObj.set("modifytime", currentDate);
			}
			// Completes the deferral from prepareViewOrg: the view-org copies made for this
			// organization now get its final ID.
			List<DynamicObject> viewObjList = emptyViewOrgMap.get(orgObj);
			if (viewObjList != null) {
				for (DynamicObject viewOrgObj : viewObjList) {
					viewOrgObj.set("id", id);
				}
			}
		}
	}

	/**
	 * 预置新增组织影像的ID
	 * @param addNewStructureObjList
	 */
	private void prepareAddNewStructure(List<DynamicObject> addNewStructureObjList) {
		if (addNewStructureObjList.isEmpty()) {
			return;
		}
		logger.info("【组织结构分录构建类】执行组织结构主键预置" + addNewStructureObjList.size());
		// IDs are taken in order only by rows still at 0. Example: with five new rows of which two
		// have preset IDs, ids[0..2] are used and ids[3], ids[4] stay unused.
		long[] ids = ORM.create().genLongIds("bos_org_structure", addNewStructureObjList.size());
		int idIndex = 0;
		for (DynamicObject structureObj : addNewStructureObjList) {
			// New rows are reported as added views whether or not they already had an ID.
			changeDataProvider.modifyView(structureObj, true);
			if (structureObj.getLong("id") == 0) {
				long id = ids[idIndex++];
				structureObj.set("id", id);
				// 新增影像的主ID取自身ID
				structureObj.set("viewmasterid", id);
			}
			if (structureObj.get("viewcreator") == null) {
				structureObj.set("viewcreator", currentUserId);
				structureObj.set("viewcreatetime", currentDate);
				structureObj.set("viewmodifier", currentUserId);
				structureObj.set("viewmodifytime", currentDate);
			}
		}
	}

	/**
	 * 从数据库进行比较
	 * @param fromDataBaseOrgMap
	 */
	private void compareFromDataBase(Map<Long, DynamicObject> fromDataBaseOrgMap) {
		// Nothing is compared when there are no stored organizations or no originals; a stored
		// organization whose original is missing is skipped below.
		if (fromDataBaseOrgMap.isEmpty() || sourceOrgMap.isEmpty()) {
			return;
		}
		logger.info("【组织保存操作】执行组织信息变更比较", fromDataBaseOrgMap.size());

		for (Map.Entry<Long, DynamicObject> entry : fromDataBaseOrgMap.entrySet()) {
			DynamicObject currentOrgObj = entry.getValue();
			DynamicObject dbOrgObj = sourceOrgMap.get(currentOrgObj.getLong("id"));
			if (dbOrgObj == null) {
				continue;
			}
			// Each call passes the stored and current value of one field to the provider; no
			// equality check happens here.
			compareOrgProperty("number", dbOrgObj, currentOrgObj);
			compareOrgProperty("name", dbOrgObj, currentOrgObj);
			compareOrgProperty("fyzjorgid", dbOrgObj, currentOrgObj);
			compareOrgProperty("timezone", dbOrgObj, currentOrgObj);
			compareStructure(dbOrgObj, currentOrgObj);
		}
	}

	/**
	 * 比较组织属性
	 * @param property 属性
	 * @param dbOrgObj 数据库组织结构对象
	 */
	private OrgChangeData compareOrgProperty(String property, DynamicObject dbOrgObj, DynamicObject currentOrgObj)  {
		return changeDataProvider.putOrgChangeData(dbOrgObj.getLong("id"),  property, dbOrgObj.get(property), currentOrgObj.get(property));
	}

	/**
	 * 比较组织结构内的分录,找出新增视图以及成员变更
	 * @param dbOrgObj
	 * @param currentOrgObj
	 */
	private void compareStructure(DynamicObject dbOrgObj, DynamicObject currentOrgObj) {

		// 数据库组织结构分录
		DynamicObjectCollection dbStructCol = dbOrgObj.getDynamicObjectCollection("structure");
		// Stored rows are indexed only by view ID, while current rows are indexed both by row key
		// (stored rows only) and by view ID.
		Map<Long, DynamicObject> dbViewStructMap = new HashMap<>(dbStructCol.size());
		getViewStructureMap(dbStructCol, null, dbViewStructMap);

		// 当前组织结构分录
		DynamicObjectCollection currentStructCol = currentOrgObj.getDynamicObjectCollection("structure");
		Map<Object, DynamicObject> currentStructMap = new HashMap<>(currentStructCol.size());
		Map<Long, DynamicObject> currentViewStructMap = new HashMap<>(currentStructCol.size());
		getViewStructureMap(currentStructCol, currentStructMap, currentViewStructMap);

		for (DynamicObject dbStructObj : dbStructCol) {
			DynamicObject dbViewObj = dbStructObj.getDynamicObject("view");
			if (dbViewObj == null) {
				continue;
			}
			long dbViewId = dbViewObj.getLong("id");
			// A current row is matched first by row key and otherwise by view ID. Either way its
			// view ID leaves currentViewStructMap, so the views left after the loop have no stored
			// counterpart.
			DynamicObject currentStructObj = currentStructMap.get(dbStructObj.getPkValue());
			if (currentStructObj == null) {
				currentStructObj = currentViewStructMap.remove(dbViewId);
			} else {
				currentViewStructMap.remove(dbViewId);
			}
			// 视图被删掉了
			if (currentStructObj == null) {
				// No current row matches, so the stored view is reported as removed.
				changeDataProvider.modifyView(dbStructObj, false);
				// 视图15被删时, 视图16的分录也一并删除
				if (15L == dbViewId) {
					// Removing view 15 also drops the first current row for view 16 from the
					// collection and reports it removed; the search stops after one such row.
					Iterator<DynamicObject> iterator = currentStructCol.iterator();
					while (iterator.hasNext()) {
						DynamicObject structureObj = iterator.next();
						DynamicObject viewObj = structureObj.getDynamicObject("view");
						if (viewObj != null && 16L == viewObj.getLong("id")) {
							changeDataProvider.modifyView(structureObj, false);
							iterator.remove();
							break;
						}
					}
				}
			// 视图没被删掉
			} else {
				// Parent and flag comparisons run only when compareView reports the row unchanged.
				if (compareView(dbOrgObj, dbStructObj, currentStructObj, dbViewObj)) {
					compareParent(dbViewId, dbOrgObj, dbStructObj, currentStructObj);
					compareStructureProperty("isfreeze", dbViewId, dbOrgObj, dbStructObj, currentStructObj);
					compareStructureProperty("isctrlunit", dbViewId, dbOrgObj, dbStructObj, currentStructObj);
				}
			}
		}

		// Leftover views are new. addDefaultView may add rows for views 15 and 16 into
		// currentViewStructMap, so those are reported as added together with the rest.
		if (!currentViewStructMap.isEmpty()) {
			addDefaultView(currentStructCol, dbViewStructMap, currentViewStructMap);
			for (Map.Entry<Long, DynamicObject> viewEntry : currentViewStructMap.entrySet()) {
				changeDataProvider.modifyView(viewEntry.getValue(), true);
			}
		}
	}

	/**
	 * structureMap may be null to skip key indexing; a later row with the same view ID replaces an
	 * earlier one in viewStructureMap.
	 */
	private void getViewStructureMap(DynamicObjectCollection structureObjCol, Map<Object, DynamicObject> structureMap, Map<Long, DynamicObject> viewStructureMap) {
		for (DynamicObject structureObj : structureObjCol) {
			if (structureMap != null && structureObj.getDataEntityState().getFromDatabase()) {
				structureMap.put(structureObj.getPkValue(), structureObj);
			}
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj != null) {
				viewStructureMap.put(viewObj.getLong("id"), structureObj);
			}
		}
	}

	/**
	 * 比较
	 * @param dbOrgObj
	 * @param dbStructObj
	 * @param currentStructObj
	 * @param dbViewObj
	 */
	private boolean compareView(DynamicObject dbOrgObj, DynamicObject dbStructObj, DynamicObject currentStructObj, DynamicObject dbViewObj) {
		// A new current row, or one without a view, counts as unchanged, so the caller goes on to
		// the parent and flag checks.
		if (!currentStructObj.getDataEntityState().getFromDatabase() || dbViewObj == null) {
			return true;
		}
		DynamicObject currentViewObj = currentStructObj.getDynamicObject("view");
		if (currentViewObj == null) {
			return true;
		}
		boolean isSame = true;
		// 分录ID和视图ID都一致才视为相同
		if (dbStructObj.getLong("id") == currentStructObj.getLong("id")) {
			// Rows match only when both row ID and view ID are equal. Example: stored row 7 for
			// view 20, matched by view to stored current row 9, gives a view change and false.
			if (currentViewObj.getLong("id") != dbViewObj.getLong("id")) {
				isSame = false;
			}
		} else {
			isSame = false;
		}
		// The change is filed under the current view ID, with the stored and current view objects
		// as old and new values.
		if (!isSame) {
			changeDataProvider.putStructureChangeData(dbOrgObj.getLong("id"), currentViewObj.getLong("id"), "view",
					new OrgChangeData(dbViewObj, currentViewObj));
		}
		return isSame;
	}

	/**
	 * 比较父级架构
	 * 如果变更,需要把相关联的架构也进行变更
	 * @param viewId 视图ID
	 * @param dbOrgObj
	 * @param dbStructObj
	 * @param currentStructObj
	 */
	private void compareParent(long viewId, DynamicObject dbOrgObj, DynamicObject dbStructObj, DynamicObject currentStructObj) {
		DynamicObject dbParentObj = dbStructObj.getDynamicObject("viewparent");
		long dbParentId = 0;
		if (dbParentObj != null) {
			dbParentId = dbParentObj.getLong("id");
		}

		DynamicObject currentParentObj = currentStructObj.getDynamicObject("viewparent");
		long currentParentId = 0;
		if (currentParentObj != null) {
			currentParentId = currentParentObj.getLong("id");
		}

		// A missing parent counts as ID 0, so adding or removing a parent compares like any other
		// ID pair. When the provider returns a change, long number and full name are recorded with
		// the parent for that view.
		OrgChangeData propertyChangeData = changeDataProvider.getChangeData(dbParentId, currentParentId);
		if (propertyChangeData != null) {
			changeDataProvider.putStructureChangeData(dbOrgObj.getLong("id"), viewId, "viewparent", propertyChangeData);
			changeDataProvider.putStructureChangeData(dbOrgObj.getLong("id"), viewId, "longnumber", new OrgChangeData(dbStructObj.getString("longnumber"),
					currentStructObj.getString("longnumber")));
			changeDataProvider.putStructureChangeData(dbOrgObj.getLong("id"), viewId, "fullname", new OrgChangeData(dbStructObj.get("fullname"),
					currentStructObj.get("fullname")));
		}
	}

	/**
	 * 比较分录属性
	 * @param property 变更的属性
	 * @param viewId 视图ID
	 * @param dbOrgObj
	 * @param dbStructObj
	 * @param currentStructObj
	 */
	private void compareStructureProperty(String property, long viewId, DynamicObject dbOrgObj, DynamicObject dbStructObj, DynamicObject currentStructObj) {
		changeDataProvider.putStructureChangeData(dbOrgObj.getLong("id"), viewId, property, dbStructObj.get(property), currentStructObj.get(property));
	}

	/**
	 * Returns stored rows keyed by view ID, or an empty immutable map for a new organization or
	 * one without a loaded original.
	 */
	private Map<Long, DynamicObject> getDbViewStructureMap(boolean orgFromDatabase, DynamicObject orgObj) {
		if (!orgFromDatabase) {
			return Collections.emptyMap();
		}
		DynamicObject dbOrgObj = sourceOrgMap.get(orgObj.getPkValue());
		if (dbOrgObj == null) {
			return Collections.emptyMap();
		}
		DynamicObjectCollection dbStructCol = dbOrgObj.getDynamicObjectCollection("structure");
		Map<Long, DynamicObject> dbViewStructMap = new HashMap<>(dbStructCol.size());
		for (DynamicObject structureObj : dbStructCol) {
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj != null) {
				dbViewStructMap.put(viewObj.getLong("id"), structureObj);
			}
		}
		return dbViewStructMap;
	}

	/**
	 * Adds rows for views 15 and 16 to business organizations and returns only the rows it appends
	 * to currentStructCol. Nothing is added when there is no current 15 but a stored one exists,
	 * or when current 15 and 16 both exist. Otherwise a 15 row may be built from a business view
	 * row, and a 16 row is copied from the 15 row only when that row is new.
	 */
	private List<DynamicObject> addDefaultView(DynamicObjectCollection currentStructCol, Map<Long, DynamicObject> dbViewStructMap,
											   Map<Long, DynamicObject> currentViewStructMap) {
		if (currentStructCol == null || dbViewStructMap == null || currentViewStructMap == null) {
			return Collections.emptyList();
		}
		DynamicObject orgUnitStructureObj = currentViewStructMap.get(15L);
		// 当前无视图15
		if (orgUnitStructureObj == null) {
			// 数据库中已有视图15
			if (dbViewStructMap.containsKey(15L)) {
				return Collections.emptyList();
			}
		} else {
			// 当前视图16已存在
			if (currentViewStructMap.containsKey(16L)) {
				return Collections.emptyList();
			}
		}
		List<DynamicObject> structureList = new ArrayList<>(2);
		boolean isBizOrg = orgUnitStructureObj != null;
		// Example: a new organization whose only view has a tree type of category "1", marked
		// default and base, gets a 15 row copied from that row, then a 16 row copied from the 15
		// row.
		if (!isBizOrg) {
			isBizOrg = addOrgUnitView(currentStructCol, dbViewStructMap, currentViewStructMap, structureList);
			orgUnitStructureObj = currentViewStructMap.get(15L);
		}
		// 依据视图15补充视图16
		if (isBizOrg && orgUnitStructureObj != null && !orgUnitStructureObj.getDataEntityState().getFromDatabase()) {
			DynamicObject structureObj = addStructureObj(currentStructCol, dbViewStructMap, currentViewStructMap, 16L, currentViewStructMap.get(15L));
			if (structureObj != null) {
				structureList.add(structureObj);
			}
		}
		return structureList;
	}

	// 依据业务类别为"1"的默认基础视图分录补充视图15
	private boolean addOrgUnitView(DynamicObjectCollection currentStructCol, Map<Long, DynamicObject> dbViewStructMap,
			Map<Long, DynamicObject> currentViewStructMap, List<DynamicObject> structureList) {
		// isBizOrg turns true for any current view whose tree type has category "1", even when
		// none is the default base type; then no source row is found and no 15 row is added.
		boolean isBizOrg = false;
		DynamicObject bizStructureObj = null;
		// The rows come from a map, so if several qualify, the one picked depends on iteration
		// order.
		for (Map.Entry<Long, DynamicObject> viewEntry : currentViewStructMap.entrySet()) {
			DynamicObject structureObj = viewEntry.getValue();
			DynamicObject viewObj = orgOpContext.getDataProvider().getViewByStructure(structureObj);
			if (viewObj == null) {
				continue;
			}
			DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
			if (bizObj == null) {
				continue;
			}
			if (!"1".equals(bizObj.getString("category"))) {
				continue;
			}
			isBizOrg = true;
			if (viewObj.getBoolean("isdefault") && bizObj.getBoolean("isbasetype")) {
				bizStructureObj = structureObj;
				break;
			}
		}
		DynamicObject structureObj = addStructureObj(currentStructCol, dbViewStructMap, currentViewStructMap, 15L, bizStructureObj);
		if (structureObj != null) {
			structureList.add(structureObj);
		}
		return isBizOrg;
	}

	/**
	 * Copies fromStructureObj into a new row for viewId, unless that view already exists stored or
	 * current, and links a parent suited to that view.
	 */
	private DynamicObject addStructureObj(DynamicObjectCollection currentStructCol, Map<Long, DynamicObject> dbViewStructMap,
										  Map<Long, DynamicObject> currentViewStructMap, long viewId, DynamicObject fromStructureObj) {
		if (fromStructureObj == null) {
			return null;
		}
		if (dbViewStructMap.containsKey(viewId) || currentViewStructMap.containsKey(viewId)) {
			return null;
		}
		// The row is appended to the collection and then registered in currentViewStructMap, so a
		// second call for the same view returns null.
		DynamicObject toStructureObj = currentStructCol.addNew();
		DynamicObjectUtils.copy(fromStructureObj, toStructureObj);
		DynamicObject viewOrgObj = toStructureObj.getDynamicObject("vieworg");
		long orgId = 0;
		if (viewOrgObj != null) {
			orgId =  viewOrgObj.getLong("id");
		}
		toStructureObj.set("view", orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewId));
		DynamicObject parentObj = fromStructureObj.getDynamicObject("viewparent");
		// A child finds its parent in this cache only if the parent's row for the same view was
		// created earlier in this run.
		Map<Long, DynamicObject> orgObjMap = findParentViewOrgObjMap.computeIfAbsent(viewId, k -> new HashMap<>(64));
		if (parentObj != null) {
			long parentId = parentObj.getLong("id");
			DynamicObject viewParentObj = orgObjMap.get(parentId);
			// 如果是最顶级的结构,那么是需要进行系统级组织计算的
			if (viewParentObj == null && !getTopNewOrgUnitIds().contains(orgId)) {
				// For an organization outside the top new org-unit list, an uncached parent is
				// reused unchanged from the source row.
				viewParentObj = parentObj;
			}
			// For an organization in that list, OrgUnitServiceHelper resolves the parent for this
			// view. The loaded object is cached under the returned ID for later rows.
			if (viewParentObj == null) {
				// 这个是返回的自身影像
				long viewParentId = OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(parentId, viewId);
				viewParentObj = BusinessDataServiceHelper.loadSingleFromCache(viewParentId, parentObj.getDynamicObjectType());
				orgObjMap.put(viewParentId, viewParentObj);
			}
			toStructureObj.set("viewparent", viewParentObj);
		}
		currentViewStructMap.put(viewId, toStructureObj);
		// Registering this organization lets later children copied into the same view reuse its
		// view-org object as their parent.
		orgObjMap.put(orgId, viewOrgObj);
		return toStructureObj;
	}

	/**
	 * 获取视图15下新增分录的组织ID, 按层级排序
	 */
	private List<Long> getTopNewOrgUnitIds() {
		// Computed once; later calls return the cached list even if the targets have changed.
		if (topNewOrgUnitIds != null) {
			return topNewOrgUnitIds;
		}

		topNewOrgUnitIds = new ArrayList<>(targetOrgList.size());
		List<Map<String, Object>> orgUnitDataList = new ArrayList<>(targetOrgList.size());
		for (DynamicObject orgObj : targetOrgList) {
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
			for (DynamicObject structureObj : structureCol) {
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (viewObj == null) {
					continue;
				}
				// Only each organization's first view-15 row is examined. A stored row is skipped;
				// a new row contributes the organization key and parent ID, with 0 when there is
				// no parent.
				if (15L == viewObj.getLong("id")) {
					if (!structureObj.getDataEntityState().getFromDatabase()) {
						Map<String, Object> orgMap = new HashMap<>(16);
						orgMap.put("id", orgObj.getPkValue());
						long parentId = 0;
						DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
						if (parentObj != null) {
							parentId = parentObj.getLong("id");
						}
						orgMap.put("parentId", parentId);
						orgUnitDataList.add(orgMap);
					}
					break;
				}
			}
		}
		if (orgUnitDataList.isEmpty()) {
			return topNewOrgUnitIds;
		}
		// IDs are added in the iteration order of the map returned by OrgTreeOrder.order(); the
		// cast assumes each stored ID is a Long.
		OrgTreeOrder orgTreeOrder =  new OrgTreeOrder(orgUnitDataList);
		Map<Object, Map<String, Object>> sortedOrgMap = orgTreeOrder.order();
		for (Map.Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
			Map<String, Object> orgMap = orgEntry.getValue();
			topNewOrgUnitIds.add((Long)orgMap.get("id"));
		}
		return topNewOrgUnitIds;
	}

}
