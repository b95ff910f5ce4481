/*
 * Records dated snapshots of user records and keeps the department-director table in step with
 * them. Saving a user copies the record into a new history row that is valid from today to a fixed
 * end date. It does this through DynamicObjectUtils.saveHistory, which takes two callbacks: one
 * builds the rows and one reconciles directors for each batch. That work can run on a thread pool.
 * Reconciliation compares the (org, user) pairs now valid in bos_user_director with the in-charge
 * pairs found in the new snapshots: unchanged pairs stay, new pairs gain a director row and a
 * director-history row, and vanished pairs are deleted and their history closed today. Deletion
 * closes the users' currently valid history rows in batches. "Valid" means startdate <= today <=
 * enddate throughout.
 */
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sdk.annotation.SdkPublic;

/**
 * 人员历史工具类
 * 
 *
 */
@SdkPublic
public class UserHistoryUtils {
	private static final Log logger = LogFactory.getLog(UserHistoryUtils.class);

	/**
	 * 新增、修改支持保存
	 * 
	 * @param userIds
	 */
	public static void saveUserHistory(List<Long> userIds) {
		// Defaults to asynchronous execution, so the caller returns before any history is written.
		saveUserHistory(userIds, true);
	}

	/**
	 * 新增、修改支持保存
	 * 
	 * @param userIds
	 * @param asynchronous
	 */
	public static void saveUserHistory(List<Long> userIds, boolean asynchronous) {
		// A null or empty list returns at once, with no log line and no scheduled work.
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		logger.info("保存人员更新历史：" + userIds.size());
		if (asynchronous) {
			// The task keeps the caller's request context, which copyUserToHistory needs for
			// RequestContext.get(); the lambda holds the same list reference the caller passed in.
			ThreadPools.executeOnceIncludeRequestContext("saveUserHistory", () -> {
				doSaveUserHistory(userIds);
			});
		} else {
			doSaveUserHistory(userIds);
		}
	}

	private static void doSaveUserHistory(List<Long> userIds) {
		// The first callback receives the loaded users and the extended-property flag and returns
		// history rows; the second receives one batch of ids with its built rows and reconciles
		// directors; the casts depend on the order in which saveHistory packs params.
		DynamicObjectUtils.saveHistory("bos_user", userIds, (params) -> {
			DynamicObject[] userArr = (DynamicObject[]) params[0];
			boolean includeExtendProp = (Boolean) params[1];
			return copyUserToHistory(userArr, includeExtendProp);
		}, (params) -> {
			List<Long> batchList = (List<Long>) params[0];
			DynamicObject[] userHistoryArr = (DynamicObject[]) params[1];
			saveUserChargeAndHistory(userHistoryArr, batchList);
			return null;
		});
	}
	
	/**
	 * Picks one of three cases: with no old pairs every new pair is inserted, with no new pairs
	 * every old pair is retired, and otherwise the two lists are compared.
	 */
	private static void saveUserChargeAndHistory(DynamicObject[] userHistoryArr, List<Long> userIds) {
		List<Map<Long, Long>> oldDirectorList = getOldDirector(userIds);

		List<Map<Long, Long>> directorList = getCurrentDirector(userHistoryArr);
		if (oldDirectorList.isEmpty()) {
			saveNewUserCharge(directorList);
		} else if (directorList.isEmpty()) {
			deleteUserCharge(oldDirectorList);
		} else {
			addOrUpdateUserChangeHistory(directorList, oldDirectorList);
		}
	}
	
	/**
	 * 修改人员负责人档案
	 * @param directorList
	 * @param oldDirectorList
	 */
	private static void addOrUpdateUserChangeHistory(List<Map<Long, Long>> directorList,
			List<Map<Long, Long>> oldDirectorList) {
		// 如果新老数据一致则跳过，不一致则插入新数据并将老数据标识历史
		Iterator<Map<Long, Long>> oldItor = oldDirectorList.iterator();
		// Matching pairs are removed from both lists, so afterwards directorList holds only pairs
		// to insert and oldDirectorList only pairs to retire; e.g. old [{10:1},{20:1}] and new
		// [{10:1},{30:1}] leave new [{30:1}] and old [{20:1}].
		while (oldItor.hasNext()) {
			Map<Long, Long> oldMap = oldItor.next();
			// 找到相同的数据，则过滤
			for (Map.Entry<Long, Long> entry : oldMap.entrySet()) {
				// 移除存在的人员变更记录
				removeExistsUserChangeRecord(oldItor, entry, directorList);
			}
		}
		saveNewUserCharge(directorList);
		deleteUserCharge(oldDirectorList);
	}
	
	/**
	 * 移除存在的人员变更记录
	 * 
	 * @param oldItor
	 * @param entry
	 * @param directorList
	 */
	private static void removeExistsUserChangeRecord(Iterator<Map<Long, Long>> oldItor, Map.Entry<Long, Long> entry,
			List<Map<Long, Long>> directorList) {
		// Keys and values come from getLong results, so unboxing here does not meet null.
		long orgId = entry.getKey();
		long userId = entry.getValue();
		// The flag lets oldItor.remove() run at most once per old pair, because a second remove at
		// the same position throws IllegalStateException, while every equal new pair is still
		// dropped; e.g. new holding {10:1} twice loses both against one old {10:1}.
		boolean oldRemoved = false;
		Iterator<Map<Long, Long>> itor = directorList.iterator();
		while (itor.hasNext()) {
			Map<Long, Long> map = itor.next();
			// Every map holds one entry, so a null lookup means this new pair is for a different
			// org.
			Long userIdObj = map.get(orgId);
			if (userIdObj == null) {
				continue;
			}
			if (userId == userIdObj.longValue()) { // 找到相同的数据，则过滤
				if (!oldRemoved) {
					oldRemoved = true;
					oldItor.remove();
				}
				itor.remove();
			}
		}
	}
	
	/**
	 * 获取原部门负责人档案
	 * 
	 * @param userIds
	 * @return
	 */
	private static List<Map<Long, Long>> getOldDirector(List<Long> userIds) {
		String selectFields = "id,user,org";
		Date today = Utils.getDate(0);
		// 查看有效数据
		QFilter startDateFilter = new QFilter("startdate", "<=", today);
		QFilter endDateFilter = new QFilter("enddate", ">=", today);
		QFilter userFilter = new QFilter("user", "in", userIds);
		// Filters on the batch's users and on validity today; each result row becomes its own
		// single-entry map {org: user}, so a user heading two orgs yields two maps.
		QFilter[] filters = { userFilter, startDateFilter, endDateFilter };
		DynamicObjectCollection directorCol = QueryServiceHelper.query("bos_user_director", selectFields,
				filters);

		List<Map<Long, Long>> oldDirectorList = new ArrayList<>();
		if (Utils.isListNotEmpty(directorCol)) {
			for (DynamicObject director : directorCol) {
				// 数据放入Map中，key为部门主键，value为人员主键
				Map<Long, Long> orgUserMap = new HashMap<>(1);
				orgUserMap.put(director.getLong("org"), director.getLong("user"));
				// 放入List中
				oldDirectorList.add(orgUserMap);
			}
		}
		return oldDirectorList;
	}

	/**
	 * 获取新部门负责人档案
	 * 
	 * @param userHistoryArr
	 * @return
	 */
	private static List<Map<Long, Long>> getCurrentDirector(DynamicObject[] userHistoryArr) {
		List<Map<Long, Long>> directorList = new ArrayList<>();
		for (DynamicObject user : userHistoryArr) {
			// 获取分录数据
			DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
			if (dpEntity == null) {
				continue;
			}
			for (DynamicObject dpObj : dpEntity) {
				// Only entry rows flagged isincharge and having a non-null dpt yield a pair.
				boolean isInCharge = dpObj.getBoolean("isincharge");
				// 是否分管
				if (!isInCharge) {
					continue;
				}
				// 获取部门，无部门这跳过
				DynamicObject org = dpObj.getDynamicObject("dpt");
				if (org == null) {
					continue;
				}
				// 数据放入Map中，key为部门主键，value为人员主键
				Map<Long, Long> orgUserMap = new HashMap<>(1);
				// The value is the snapshot's user field, which copyUserToHistory filled from the
				// source user's id.
				orgUserMap.put(org.getLong("id"), user.getLong("user"));
				// 放入List中
				directorList.add(orgUserMap);
			}
		}
		return directorList;
	}

	/**
	 * 保存新的部门负责人信息
	 * 
	 * @param directorList
	 */
	private static void saveNewUserCharge(List<Map<Long, Long>> directorList) {
		if (Utils.isListEmpty(directorList)) {
			return;
		}
		// 固定日期
		Date today = Utils.getDate(0);
		Date endDate = Utils.getEndDate();

		int count = directorList.size();

		List<DynamicObject> newList = new ArrayList<>(count);
		List<DynamicObject> newHistoryList = new ArrayList<>(count);

		DynamicObjectType dynamicObjectType = DynamicObjectUtils.getDynamicObjectType("bos_user_director",
				true);
		DynamicObjectType historyDynamicObjectType = DynamicObjectUtils
				.getDynamicObjectType("bos_user_director_history", false);

		for (Map<Long, Long> orgUserMap : directorList) {
			// Each map holds one entry, so this loop simply unpacks it.
			long orgId = 0;
			long userId = 0;
			for (Map.Entry<Long, Long> entry : orgUserMap.entrySet()) {
				orgId = entry.getKey();
				userId = entry.getValue();
			}

			// Each pair yields a current director row and a history row with identical fields,
			// both marked chief and valid from today to the end date.
			DynamicObject director = new DynamicObject(dynamicObjectType);
			director.set("org", orgId);
			director.set("user", userId);
			director.set("ischief", Boolean.TRUE);
			director.set("startdate", today);
			director.set("enddate", endDate);
			newList.add(director);

			DynamicObject directorHistory = new DynamicObject(historyDynamicObjectType);
			directorHistory.set("org", orgId);
			directorHistory.set("user", userId);
			directorHistory.set("ischief", Boolean.TRUE);
			directorHistory.set("startdate", today);
			directorHistory.set("enddate", endDate);
			newHistoryList.add(directorHistory);
		}
		// Always true here, since directorList was non-empty and every pair adds one row.
		if (Utils.isListNotEmpty(newList)) {
			SaveServiceHelper.save(newList.toArray(new DynamicObject[newList.size()]));
			SaveServiceHelper.save(newHistoryList.toArray(new DynamicObject[newHistoryList.size()]));
		}
	}

	/**
	 * 删除老的部门负责人并更新其对应的历史数据
	 * 
	 * @param directorList
	 */
	private static void deleteUserCharge(List<Map<Long, Long>> directorList) {
		if (Utils.isListEmpty(directorList)) {
			return;
		}
		Date today = Utils.getDate(0);

		// 查看有效数据
		QFilter startDateFilter = new QFilter("startdate", "<=", today);
		QFilter endDateFilter = new QFilter("enddate", ">=", today);
		QFilter timeFilter = startDateFilter.and(endDateFilter);
		// Builds an OR of (org AND user) terms, one per pair, which the array later ANDs with the
		// date filter; e.g. {10:1},{20:2} gives (org=10 and user=1) or (org=20 and user=2).
		QFilter filter = null;
		for (Map<Long, Long> orgUserMap : directorList) {
			for (Map.Entry<Long, Long> entry : orgUserMap.entrySet()) {
				QFilter orgFilter = new QFilter("org", "=", entry.getKey());
				QFilter userFilter = new QFilter("user", "=", entry.getValue());

				orgFilter = orgFilter.and(userFilter);

				if (filter == null) {
					filter = orgFilter;
				} else {
					filter = filter.or(orgFilter);
				}
			}
		}

		// The same filters drive both the delete on bos_user_director and the load of
		// bos_user_director_history, so the history rows closed are those with the same pairs and
		// validity.
		QFilter[] filters = { filter, timeFilter };
		// 删除表单数据
		DeleteServiceHelper.delete("bos_user_director", filters);
		// 更新历史数据
		updateUserChargeHistory(filters);
	}

	/**
	 * Loads the matching history rows, sets enddate to today, and pulls a future startdate back to
	 * today so that no row ends before it starts. Rows lacking org or user are left unchanged and
	 * kept out of the returned pairs, but are still saved with the rest of the array.
	 */
	private static List<Map<Long, Long>> updateUserChargeHistory(QFilter[] filters) {
		String selectFields = "id,org,user,startdate,enddate";

		DynamicObject[] directorHistoryArr = BusinessDataServiceHelper.load("bos_user_director_history",
				selectFields, filters);
		if (directorHistoryArr == null || directorHistoryArr.length == 0) {
			return new ArrayList<>(0);
		}
		Date today = Utils.getDate(0);
		List<Map<Long, Long>> oldDirectorList = new ArrayList<>(directorHistoryArr.length);
		for (DynamicObject directorHistory : directorHistoryArr) {
			DynamicObject org = directorHistory.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			DynamicObject user = directorHistory.getDynamicObject("user");
			if (user == null) {
				continue;
			}

			Date startDate = directorHistory.getDate("startdate");
			if (startDate != null && startDate.compareTo(today) > 0) {
				directorHistory.set("startdate", today);
			}
			directorHistory.set("enddate", today);
			Map<Long, Long> orgUserMap = new HashMap<>(1);
			orgUserMap.put(org.getLong("id"), user.getLong("id"));
			oldDirectorList.add(orgUserMap);
		}
		SaveServiceHelper.save(directorHistoryArr);
		return oldDirectorList;
	}

	/**
	 * 删除保存历史
	 * 
	 * @param userIds
	 */
	public static void saveUserDeleteHistory(List<Long> userIds) {
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		logger.info("保存人员删除历史：" + userIds.size());
		// Unlike saveUserHistory, this always runs asynchronously; BaseBatchHandler splits the ids
		// into batches, and each batch reads Utils.getDate(0) when it runs.
		ThreadPools.executeOnceIncludeRequestContext("saveUserDeleteHistory", () -> {
			BaseBatchHandler.handle(userIds, (batchList) ->
				updateUserHistory(batchList, Utils.getDate(0))
			);
		});
	}

	/**
	 * 获取人员对象数据包
	 * 
	 * @param userIds 用户id列表
	 * @return DynamicObject[] 用户id列表对象数据包
	 */
	public static DynamicObject[] genUserHistoryObject(List<Long> userIds) {
		// An empty id list, or a load that returns no users, gives an empty array rather than
		// null.
		if (Utils.isListEmpty(userIds)) {
			return new DynamicObject[0];
		}
		// The new object is only a way to get the bos_user entity type for loading by ids.
		DynamicObject userType = BusinessDataServiceHelper.newDynamicObject("bos_user");
		DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(new Object[userIds.size()]),
				userType.getDataEntityType());
		if (userArr == null || userArr.length == 0) {
			return new DynamicObject[0];
		}
		// Passes on to the overload, which always includes extended properties.
		return copyUserToHistory(userArr, userIds);
	}

	/**
	 * 将用户复制到历史
	 * 
	 * @param userArr 用户信息
	 * @return DynamicObject[] 复制到历史用户列表
	 */
	public static DynamicObject[] copyUserToHistory(DynamicObject[] userArr, List<Long> userIds) {
		return copyUserToHistory(userArr, true);
	}

	/**
	 * 将用户复制到历史
	 * 
	 * @param userArr             用户信息
	 * @param includeExtendProp   是否包含扩展属性
	 * @return DynamicObject[] 复制到历史用户列表
	 */
	private static DynamicObject[] copyUserToHistory(DynamicObject[] userArr, boolean includeExtendProp) {
		Date today = Utils.getDate(0);
		Date endDate = Utils.getEndDate();

		// 用户字段映射
		Map<String, String> transKeyMap = new HashMap<>(1);
		transKeyMap.put("id", "user");

		DynamicObject[] userHistoryArr = new DynamicObject[userArr.length];
		int index = 0;
		// The operator and time are read once, so every row built in this call carries the same
		// creator, modifier and timestamps.
		long curUserId = RequestContext.get().getCurrUserId();
		Date curTime = Calendar.getInstance().getTime();

		DynamicObjectType dynamicObjectType = DynamicObjectUtils
				.getDynamicObjectType("bos_user_history", includeExtendProp);
		for (DynamicObject user : userArr) {
			DynamicObject userHistory = new DynamicObject(dynamicObjectType);
			// 复制属性
			DynamicObjectUtils.copy(user, userHistory, transKeyMap);
			userHistory.set("creator", curUserId);
			userHistory.set("createtime", curTime);
			userHistory.set("modifier", curUserId);
			userHistory.set("modifytime", curTime);

			userHistory.set("startdate", today);
			userHistory.set("enddate", endDate);

			// The array has the same length as userArr and gets one row per user, so every slot is
			// filled.
			userHistoryArr[index++] = userHistory;
		}
		return userHistoryArr;
	}

	/**
	 * Closes the users' currently valid history rows. Each row is stamped with the current
	 * operator and time, a future startdate is pulled back to today, and enddate is set to today;
	 * e.g. a row starting tomorrow with the end date becomes today to today. It returns one user
	 * id per closed row, so a user with several valid rows appears more than once.
	 */
	private static List<Long> updateUserHistory(List<Long> userIds, Date today) {
		String selectFields = "id,user,startdate,enddate,modifier,modifytime";

		// 查看有效数据
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter startDateFilter = new QFilter("startdate", "<=", today);
		QFilter endDateFilter = new QFilter("enddate", ">=", today);
		QFilter[] filters = { userFilter, startDateFilter, endDateFilter };

		// 获取人员历史
		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user_history", selectFields, filters);
		if (userArr == null || userArr.length == 0) {
			return new ArrayList<>(0);
		}

		List<Long> oldUserIds = new ArrayList<>(userArr.length);
		long curUserId = RequestContext.get().getCurrUserId();
		Date curTime = Calendar.getInstance().getTime();

		for (DynamicObject userHistory : userArr) {
			userHistory.set("modifier", curUserId);
			userHistory.set("modifytime", curTime);

			Date startDate = userHistory.getDate("startdate");
			if (startDate != null && startDate.compareTo(today) > 0) {
				userHistory.set("startdate", today);
			}
			userHistory.set("enddate", today);

			oldUserIds.add(userHistory.getLong("user"));
		}
		SaveServiceHelper.save(userArr);
		return oldUserIds;
	}
}
