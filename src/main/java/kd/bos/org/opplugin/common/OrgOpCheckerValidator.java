/*
 * Runs checks registered by business applications against the structure changes of one
 * organization operation and passes their failure messages to the context's validator handler.
 * validate first uses register to build an OrgOpBizChecker from the change data, covering every
 * organization whose structure part has changes under orgOperation. It then runs that checker for
 * each data entity, with the option variables as case-insensitive parameters. Results are merged
 * into the orgViewErrorMap given at construction.
 */
package kd.bos.org.opplugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpBizChecker;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.OrgCheckerUtils;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 组织业务注册校验器：根据业务的注册内容进行组织的校验
 *
 */
public class OrgOpCheckerValidator extends AbstractOrgOpValidator {
    private static final Log logger = LogFactory.getLog(OrgOpCheckerValidator.class);
    /**
     * Rebuilt by register on each validate call; it holds at most one checker.
     */
    private List<OrgOpBizChecker> bizCheckers;
    /**
     * 组织变动的操作类型
     */
    private final String orgOperation;
    /**
     * 业务注册的校验器的类型
     */
    private final String registerOperation;
    /**
     * 用于作为业务注册的校验器的参数
     */
    private Map<String, Object> operationParams;
    /**
     * 存放组织校验未通过的信息
     */
    private final Map<Long, Map<Long, Set<String>>> orgViewErrorMap;

    public OrgOpCheckerValidator(OrgOpContext orgOpContext, OrgChangeType changeType,
        Map<Long, Map<Long, Set<String>>> orgViewErrorMap) {
        // Uses the same change type name both to select the structure changes and as the
        // registered operation.
        this(orgOpContext, changeType.getChangeType(), changeType.getChangeType(), orgViewErrorMap);
    }

    public OrgOpCheckerValidator(OrgOpContext orgOpContext, String orgOperation, String registerOperation) {
        // No error map is given to merge checker results into.
        this(orgOpContext, orgOperation, registerOperation, null);
    }

    public OrgOpCheckerValidator(OrgOpContext orgOpContext, String orgOperation, String registerOperation,
        Map<Long, Map<Long, Set<String>>> orgViewErrorMap) {
        super(orgOpContext);
        this.orgOperation = orgOperation;
        this.registerOperation = registerOperation;
        this.orgViewErrorMap = orgViewErrorMap;
    }

    @Override
    public void validate() {
        register();
        if (CollectionUtils.isEmpty(bizCheckers)) {
            return;
        }

        logger.info("【组织保存操作】开始执行业务注册的校验");
        // Copied into a case-insensitive map so that option keys match regardless of letter case.
        operationParams = new CaseInsensitiveMap(orgOpContext.getOptionVariables());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (OrgOpBizChecker checker : bizCheckers) {
                execute(dataEntity, checker);
            }
        }
        logger.info("【组织保存操作】完成执行业务注册的校验");
    }

    /**
     * 执行业务注册的校验器
     *
     * @param dataEntity 要校验的组织数据
     * @param checker 业务注册的校验器
     */
    private void execute(ExtendedDataEntity dataEntity, OrgOpBizChecker checker) {
        // The primary key is cast to Long. An organization with no changes for this operation is
        // skipped.
        long id = (Long)dataEntity.getDataEntity().getPkValue();
        Map<Long, Map<String, OrgChangeData>> viewPropertyChangedMap =
            checker.getOrgViewPropertyChangedMap().get(id);
        if (viewPropertyChangedMap == null) {
            return;
        }

        IOrgOpValidatorHandler validatorHandler = orgOpContext.getValidatorHandler();
        if (validatorHandler == null) {
            return;
        }

        // The checker runs for this one organization, and only for the views whose structure
        // changed.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(id);
        List<Long> viewIds = new ArrayList<>(viewPropertyChangedMap.keySet());
        Map<Long, Map<Long, Set<String>>> checkerOrgViewErrorMap = OrgCheckerUtils
            .execute(checker.getOperation(), orgIds, viewIds, operationParams);
        // For each merged failure, the first callback parameter is passed to the handler as text.
        OrgCheckerUtils.mergeResult(this.orgViewErrorMap, checkerOrgViewErrorMap, params -> {
            // 将校验未通过的信息交给校验处理器
            validatorHandler.handle(dataEntity, String.valueOf(params[0]));
            return null;
        });
    }

    /**
     * 注册业务注册的校验器
     */
    private void register() {
        bizCheckers = new ArrayList<>();

        // Only the structure part of each organization's change data is read, under the key equal
        // to orgOperation.
        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = this.orgOpContext.getChangeDataProvider()
            .getData();
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewMap = new HashMap<>(data.size());
        for (Map.Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> dataEntry : data
            .entrySet()) {
            Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap = dataEntry.getValue();
            Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = dataMap.get("structure");
            if (structureMap == null) {
                continue;
            }
            Map<Long, Map<String, OrgChangeData>> viewProMap = structureMap.get(orgOperation);
            if (viewProMap == null) {
                continue;
            }
            orgViewMap.put(dataEntry.getKey(), viewProMap);
        }

        // One checker covers all matching organizations. With none, validate returns without
        // running anything.
        if (!CollectionUtils.isEmpty(orgViewMap)) {
            OrgOpBizChecker checker = new OrgOpBizChecker(registerOperation, orgViewMap);
            bizCheckers.add(checker);
        }
        logger.info("【组织保存操作】业务注册的校验器数量：" + bizCheckers.size());
    }
}
