/**
 * Stand-in of the platform interface kd.bos.yzj.interfaces.IYzjOrgService: the Yunzhijia department directory.
 * Write calls put their outcome into each param: success, msg (null on success) and, for add, the new yzjOrgId.
 */
package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;

public interface IYzjOrgService {

    /** Query by yzjOrgId. */
    int GET_BY_ID = 0;

    YzjConfig getConfig();

    String getRootOrgName();

    /** The departments found (mode 0: by yzjOrgId, 1: by department path) as maps: id, department, parentId, name, weight. */
    List<Map<String, Object>> get(int mode, List<YzjOrgParam> params);

    void add(List<YzjOrgParam> params);

    void delete(List<YzjOrgParam> params);

    void deleteById(List<YzjOrgParam> params);

    void move(List<YzjOrgParam> params);

    void updateNameById(List<YzjOrgParam> params);

    void updateWeightById(List<YzjOrgParam> params);
}
