/** Stand-in of the platform class kd.bos.permission.api.HasPermOrgResult: the orgs a user may see (or "all orgs"). */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, Collection<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : new ArrayList<>(hasPermOrgs);
    }

    /** True when the user has the permission on every org (the org list is then not a restriction). */
    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The org ids granted (a mutable copy). */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    @Override
    public String toString() {
        return allOrgPerm ? "all orgs" : hasPermOrgs.toString();
    }
}
