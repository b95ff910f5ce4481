/**
 * Stand-in of the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: answers from grants kept in
 * memory and set by the host (stub-only setters below).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** users with the all-org permission */
    private static final Set<Long> ALL_ORG_USERS = new HashSet<>();
    /** user -> orgs the user has permission on */
    private static final Map<Long, Set<Long>> USER_ORGS = new HashMap<>();
    /** "user|app|entity|permItem" -> orgs where that permission item is granted */
    private static final Map<String, Set<Long>> PERM_ITEM_ORGS = new HashMap<>();
    /** "user|view" -> orgs the user administers in that view */
    private static final Map<String, Set<Long>> ADMIN_CHARGE_ORGS = new HashMap<>();
    /** "user|view" for administrators who administer every org of the view */
    private static final Set<String> ADMIN_CHARGE_ALL = new HashSet<>();
    /** administrator -> users outside the charged orgs the administrator still administers */
    private static final Map<Long, Set<Long>> ADMIN_EXTRA_USERS = new HashMap<>();
    private static int clearAllCacheCount;

    /** Permission caches: the stand-in keeps none, so this only counts the calls (getClearAllCacheCount). */
    public static synchronized void clearAllCache() {
        clearAllCacheCount++;
    }

    /** Orgs the user has permission on; all orgs when the user has the all-org permission. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return getUserHasPermOrgs(userId, false);
    }

    /** As getUserHasPermOrgs(long); the flag (include the orgs of temporary grants) changes nothing: the stand-in keeps one kind of grant. */
    public static synchronized HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeTemporary) {
        return new HasPermOrgResult(ALL_ORG_USERS.contains(userId), USER_ORGS.getOrDefault(userId, new HashSet<>()));
    }

    /** Orgs where the user holds the permission item on the entity of the app; all orgs with the all-org permission. */
    public static synchronized HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum,
            String permItemId) {
        Set<Long> orgs = PERM_ITEM_ORGS.getOrDefault(permKey(userId, appId, entityNum, permItemId), new HashSet<>());
        return new HasPermOrgResult(ALL_ORG_USERS.contains(userId), orgs);
    }

    /** Orgs the user administers in the org view. */
    public static HasPermOrgResult getAdminChargeOrg(long userId, String viewNumber) {
        return getAdminChargeOrg(userId, viewNumber, false);
    }

    /** As getAdminChargeOrg(long, String); the flag (include disabled orgs) changes nothing: grants name orgs directly. */
    public static synchronized HasPermOrgResult getAdminChargeOrg(long userId, String viewNumber,
            boolean includeDisabled) {
        String key = userId + "|" + viewNumber;
        return new HasPermOrgResult(ADMIN_CHARGE_ALL.contains(key),
            ADMIN_CHARGE_ORGS.getOrDefault(key, new HashSet<>()));
    }

    /** Users outside the administrator's charged orgs whom the administrator administers. */
    public static synchronized List<Long> getAdminExtraUser(long adminUserId) {
        return new ArrayList<>(ADMIN_EXTRA_USERS.getOrDefault(adminUserId, new HashSet<>()));
    }

    // ---- stub-only grants ----

    /** Stub-only: gives or takes the all-org permission. */
    public static synchronized void setAllOrgPerm(long userId, boolean allOrgs) {
        if (allOrgs) {
            ALL_ORG_USERS.add(userId);
        } else {
            ALL_ORG_USERS.remove(userId);
        }
    }

    /** Stub-only: the orgs the user has permission on (replaces earlier grants). */
    public static synchronized void setUserPermOrgs(long userId, Collection<Long> orgIds) {
        USER_ORGS.put(userId, new LinkedHashSet<>(orgIds));
    }

    /** Stub-only: the orgs where the user holds the permission item on the entity of the app (replaces earlier grants). */
    public static synchronized void setPermItemOrgs(long userId, String appId, String entityNum, String permItemId,
            Collection<Long> orgIds) {
        PERM_ITEM_ORGS.put(permKey(userId, appId, entityNum, permItemId), new LinkedHashSet<>(orgIds));
    }

    /** Stub-only: the orgs the user administers in the view, or all orgs of the view (replaces earlier grants). */
    public static synchronized void setAdminChargeOrgs(long userId, String viewNumber, Collection<Long> orgIds,
            boolean allOrgs) {
        String key = userId + "|" + viewNumber;
        ADMIN_CHARGE_ORGS.put(key, new LinkedHashSet<>(orgIds == null ? new HashSet<>() : orgIds));
        if (allOrgs) {
            ADMIN_CHARGE_ALL.add(key);
        } else {
            ADMIN_CHARGE_ALL.remove(key);
        }
    }

    /** Stub-only: users outside the charged orgs that the administrator administers (replaces earlier grants). */
    public static synchronized void setAdminExtraUsers(long adminUserId, Collection<Long> userIds) {
        ADMIN_EXTRA_USERS.put(adminUserId, new LinkedHashSet<>(userIds));
    }

    /** Stub-only: how many times clearAllCache was called since the last reset. */
    public static synchronized int getClearAllCacheCount() {
        return clearAllCacheCount;
    }

    /** Stub-only: removes every grant. */
    public static synchronized void reset() {
        ALL_ORG_USERS.clear();
        USER_ORGS.clear();
        PERM_ITEM_ORGS.clear();
        ADMIN_CHARGE_ORGS.clear();
        ADMIN_CHARGE_ALL.clear();
        ADMIN_EXTRA_USERS.clear();
        clearAllCacheCount = 0;
    }

    private static String permKey(long userId, String appId, String entityNum, String permItemId) {
        return userId + "|" + appId + "|" + entityNum + "|" + permItemId;
    }
}
