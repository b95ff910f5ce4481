/**
 * Stand-in of the platform's Yunzhijia org service (behind IYzjOrgService): an in-memory directory of departments
 * (id, parent id, name, weight) under one root. A department's path is the names below the root joined with "\"
 * (the root's path is "\"); a path made only of "\" (or empty) means the root. Stub-only static members set the
 * config and seed or read the directory.
 */
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;

/**
 * Departments live only in the static DEPTS map of this JVM, so all instances share one directory
 * and no call leaves the process, whereas the platform service works against the Yunzhijia server;
 * the static reset, setSyncMode, setRootOrgName, addDepartment and lookup members exist only in
 * this stub.
 */
public class YzjOrgServiceImpl implements IYzjOrgService {

    public static final String DEFAULT_ROOT_NAME = "云之家根部门";

    private static final class Dept {
        final String id;
        String parentId;
        String name;
        long weight;

        Dept(String id, String parentId, String name, long weight) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.weight = weight;
        }
    }

    /** id -> department, in creation order */
    private static final Map<String, Dept> DEPTS = new LinkedHashMap<>();
    private static int syncMode;
    private static long nextId;
    private static String rootId;

    static {
        reset();
    }

    // ---- IYzjOrgService ----

    @Override
    public YzjConfig getConfig() {
        synchronized (DEPTS) {
            return new YzjConfig(syncMode);
        }
    }

    @Override
    public String getRootOrgName() {
        synchronized (DEPTS) {
            return DEPTS.get(rootId).name;
        }
    }

    @Override
    public List<Map<String, Object>> get(int mode, List<YzjOrgParam> params) {
        synchronized (DEPTS) {
            Set<Dept> found = new LinkedHashSet<>();
            if (params != null) {
                for (YzjOrgParam param : params) {
                    Dept dept = mode == GET_BY_ID ? DEPTS.get(param.getYzjOrgId()) : resolve(param.getDepartment());
                    if (dept != null) {
                        found.add(dept);
                    }
                }
            }
            List<Map<String, Object>> result = new ArrayList<>(found.size());
            for (Dept dept : found) {
                result.add(toMap(dept));
            }
            return result;
        }
    }

    @Override
    public void add(List<YzjOrgParam> params) {
        if (params == null) {
            return;
        }
        synchronized (DEPTS) {
            List<YzjOrgParam> ordered = new ArrayList<>(params);
            ordered.sort(Comparator.comparingInt(p -> names(p.getDepartment()).size()));
            for (YzjOrgParam param : ordered) {
                String path = param.getDepartment();
                List<String> names = names(path);
                if (path == null || path.trim().isEmpty()) {
                    fail(param, "部门路径为空。");
                } else if (resolve(path) != null) {
                    fail(param, "部门已存在：" + path);
                } else {
                    Dept parent = resolve(names.subList(0, names.size() - 1));
                    Long weight = parseWeight(param.getSortCode());
                    if (parent == null) {
                        fail(param, "上级部门不存在：" + path);
                    } else if (weight == null) {
                        fail(param, "排序码不是数字：" + param.getSortCode());
                    } else {
                        Dept dept = create(parent.id, names.get(names.size() - 1), weight);
                        param.setYzjOrgId(dept.id);
                        succeed(param);
                    }
                }
            }
        }
    }

    @Override
    public void delete(List<YzjOrgParam> params) {
        remove(params, false);
    }

    @Override
    public void deleteById(List<YzjOrgParam> params) {
        remove(params, true);
    }

    @Override
    public void move(List<YzjOrgParam> params) {
        if (params == null) {
            return;
        }
        synchronized (DEPTS) {
            for (YzjOrgParam param : params) {
                Dept dept = DEPTS.get(param.getYzjOrgId());
                Dept target = DEPTS.get(param.getMoveToYzjOrgId());
                if (dept == null) {
                    fail(param, "部门不存在：" + param.getYzjOrgId());
                } else if (target == null) {
                    fail(param, "目标上级部门不存在：" + param.getMoveToYzjOrgId());
                } else if (dept.id.equals(rootId)) {
                    fail(param, "根部门不能移动。");
                } else if (isSelfOrDescendant(target, dept)) {
                    fail(param, "部门不能移动到自身或其下级部门下。");
                } else if (childNamed(target.id, dept.name, dept) != null) {
                    fail(param, "目标上级部门下已存在同名部门：" + dept.name);
                } else {
                    dept.parentId = target.id;
                    succeed(param);
                }
            }
        }
    }

    @Override
    public void updateNameById(List<YzjOrgParam> params) {
        if (params == null) {
            return;
        }
        synchronized (DEPTS) {
            for (YzjOrgParam param : params) {
                Dept dept = DEPTS.get(param.getYzjOrgId());
                String name = param.getName();
                if (dept == null) {
                    fail(param, "部门不存在：" + param.getYzjOrgId());
                } else if (name == null || name.trim().isEmpty()) {
                    fail(param, "部门名称为空。");
                } else if (name.indexOf('\\') >= 0) {
                    fail(param, "部门名称不能包含“\\”。");
                } else if (!dept.id.equals(rootId) && childNamed(dept.parentId, name, dept) != null) {
                    fail(param, "上级部门下已存在同名部门：" + name);
                } else {
                    dept.name = name;
                    succeed(param);
                }
            }
        }
    }

    @Override
    public void updateWeightById(List<YzjOrgParam> params) {
        if (params == null) {
            return;
        }
        synchronized (DEPTS) {
            for (YzjOrgParam param : params) {
                Dept dept = DEPTS.get(param.getYzjOrgId());
                Long weight = parseWeight(param.getSortCode());
                if (dept == null) {
                    fail(param, "部门不存在：" + param.getYzjOrgId());
                } else if (weight == null) {
                    fail(param, "排序码不是数字：" + param.getSortCode());
                } else {
                    dept.weight = weight;
                    succeed(param);
                }
            }
        }
    }

    // ---- stub-only ----

    /** Stub-only: only the root department (named DEFAULT_ROOT_NAME) is left; sync mode 0 (not synced). */
    public static void reset() {
        synchronized (DEPTS) {
            DEPTS.clear();
            syncMode = 0;
            nextId = 1;
            rootId = create("", DEFAULT_ROOT_NAME, 0).id;
        }
    }

    /** Stub-only: the sync mode that getConfig reports (3 = the ERP org tree is synced to Yunzhijia). */
    public static void setSyncMode(int mode) {
        synchronized (DEPTS) {
            syncMode = mode;
        }
    }

    /** Stub-only: renames the root department. */
    public static void setRootOrgName(String name) {
        synchronized (DEPTS) {
            DEPTS.get(rootId).name = name;
        }
    }

    /** Stub-only: adds a department under the parent (the root when null or blank) and returns its id. */
    public static String addDepartment(String parentId, String name, long weight) {
        synchronized (DEPTS) {
            String parent = parentId == null || parentId.trim().isEmpty() ? rootId : parentId;
            if (!DEPTS.containsKey(parent)) {
                throw new IllegalArgumentException("no Yunzhijia department " + parent);
            }
            if (childNamed(parent, name, null) != null) {
                throw new IllegalArgumentException("department " + name + " already exists under " + parent);
            }
            return create(parent, name, weight).id;
        }
    }

    /** Stub-only: every department (root first) as maps: id, department, parentId, name, weight. */
    public static List<Map<String, Object>> getDepartments() {
        synchronized (DEPTS) {
            List<Map<String, Object>> result = new ArrayList<>(DEPTS.size());
            for (Dept dept : DEPTS.values()) {
                result.add(toMap(dept));
            }
            return result;
        }
    }

    /** Stub-only: the department with that id as a map, or null. */
    public static Map<String, Object> getDepartment(String id) {
        synchronized (DEPTS) {
            Dept dept = DEPTS.get(id);
            return dept == null ? null : toMap(dept);
        }
    }

    /** Stub-only: the department at that path ("A\B"; "\" = root) as a map, or null. */
    public static Map<String, Object> findByPath(String path) {
        synchronized (DEPTS) {
            Dept dept = resolve(path);
            return dept == null ? null : toMap(dept);
        }
    }

    // ---- helpers (callers hold the DEPTS lock) ----

    private static Dept create(String parentId, String name, long weight) {
        // Ids come from a local counter formatted as "yzjdept" plus six digits, so after reset the
        // root is yzjdept000001 and the next department created is yzjdept000002, whereas on the
        // platform Yunzhijia assigns them.
        Dept dept = new Dept(String.format("yzjdept%06d", nextId++), parentId, name, weight);
        DEPTS.put(dept.id, dept);
        return dept;
    }

    private void remove(List<YzjOrgParam> params, boolean byId) {
        if (params == null) {
            return;
        }
        synchronized (DEPTS) {
            List<YzjOrgParam> ordered = new ArrayList<>(params);
            List<Dept> targets = new ArrayList<>();
            for (YzjOrgParam param : ordered) {
                targets.add(byId ? DEPTS.get(param.getYzjOrgId()) : resolve(param.getDepartment()));
            }
            // deepest first, so that a parent deleted in the same call has lost its children before
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < ordered.size(); i++) {
                order.add(i);
            }
            order.sort(Comparator.comparingInt((Integer i) -> depth(targets.get(i))).reversed());
            for (int i : order) {
                YzjOrgParam param = ordered.get(i);
                Dept dept = targets.get(i);
                if (dept == null || !DEPTS.containsKey(dept.id)) {
                    succeed(param); // nothing left to delete
                } else if (dept.id.equals(rootId)) {
                    fail(param, "根部门不能删除。");
                } else if (hasChildren(dept.id)) {
                    fail(param, "部门下存在下级部门，不能删除：" + path(dept));
                } else {
                    DEPTS.remove(dept.id);
                    succeed(param);
                }
            }
        }
    }

    private static void succeed(YzjOrgParam param) {
        param.setSuccess(true);
        param.setMsg(null);
    }

    private static void fail(YzjOrgParam param, String msg) {
        param.setSuccess(false);
        param.setMsg(msg);
    }

    private static Long parseWeight(String sortCode) {
        if (sortCode == null || sortCode.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(sortCode.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> names(String path) {
        List<String> names = new ArrayList<>();
        if (path == null) {
            return names;
        }
        for (String part : path.split("\\\\")) {
            if (!part.isEmpty()) {
                names.add(part);
            }
        }
        return names;
    }

    private static Dept resolve(String path) {
        if (path == null) {
            return null;
        }
        return resolve(names(path));
    }

    private static Dept resolve(List<String> names) {
        Dept current = DEPTS.get(rootId);
        for (String name : names) {
            current = childNamed(current.id, name, null);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private static Dept childNamed(String parentId, String name, Dept except) {
        for (Dept dept : DEPTS.values()) {
            if (dept != except && parentId.equals(dept.parentId) && dept.name.equals(name)) {
                return dept;
            }
        }
        return null;
    }

    private static boolean hasChildren(String id) {
        for (Dept dept : DEPTS.values()) {
            if (id.equals(dept.parentId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSelfOrDescendant(Dept candidate, Dept ancestor) {
        for (Dept d = candidate; d != null; d = DEPTS.get(d.parentId)) {
            if (d == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static int depth(Dept dept) {
        int depth = 0;
        for (Dept d = dept; d != null && !d.id.equals(rootId); d = DEPTS.get(d.parentId)) {
            depth++;
        }
        return depth;
    }

    private static String path(Dept dept) {
        if (dept.id.equals(rootId)) {
            return "\\";
        }
        List<String> names = new ArrayList<>();
        for (Dept d = dept; d != null && !d.id.equals(rootId); d = DEPTS.get(d.parentId)) {
            names.add(0, d.name);
        }
        return String.join("\\", names);
    }

    private static Map<String, Object> toMap(Dept dept) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", dept.id);
        map.put("department", path(dept));
        map.put("parentId", dept.parentId);
        map.put("name", dept.name);
        map.put("weight", dept.weight);
        return map;
    }
}
