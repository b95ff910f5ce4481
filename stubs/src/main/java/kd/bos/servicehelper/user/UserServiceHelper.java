/** Stand-in of the platform class kd.bos.servicehelper.user.UserServiceHelper: partner users of orgs, read from bos_bizpartneruser in the store. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    private static final String PARTNER_USER = "bos_bizpartneruser";

    /**
     * Ids of the users (property "user") of the bos_bizpartneruser rows whose "org" is one of the orgs
     * (with includeSubOrg also their descendants through bos_org_structure.parent in any view);
     * with onlyEnabled, rows whose "enable" is false are left out (when the entity has "enable").
     */
    public static Set<Long> getAllPartnerUsersOfOrg(Collection<Long> orgIds, boolean includeSubOrg,
            boolean onlyEnabled) {
        Set<Long> users = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return users;
        }
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        if (includeSubOrg) {
            List<Long> frontier = new ArrayList<>(orgs);
            while (!frontier.isEmpty()) {
                List<Long> next = new ArrayList<>();
                for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                        new QFilter[] {new QFilter("parent", "in", frontier)})) {
                    long child = row.getLong("org");
                    if (orgs.add(child)) {
                        next.add(child);
                    }
                }
                frontier = next;
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(PARTNER_USER);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", new ArrayList<>(orgs)));
        if (onlyEnabled && type.getProperty("enable") != null) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        for (DynamicObject row : QueryServiceHelper.query(PARTNER_USER, "user",
                filters.toArray(new QFilter[0]))) {
            long userId = row.getLong("user");
            if (userId != 0L) {
                users.add(userId);
            }
        }
        return users;
    }
}
