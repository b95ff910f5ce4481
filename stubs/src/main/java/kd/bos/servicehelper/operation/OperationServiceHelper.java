/**
 * Stand-in of the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation the way the
 * platform does: the plug-ins registered in the schema for the entity and key, their validators, the save ("save")
 * or delete ("delete") of the objects that passed, then the transaction hooks and, always last, onReturnOperation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        DynamicObject[] objects = dataEntities == null ? new DynamicObject[0] : dataEntities;
        OperationResult result = new OperationResult();

        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(entityType, operationKey);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            Map<String, Object> operateMeta = new HashMap<>(2);
            operateMeta.put("key", operationKey);
            plugIn.setOperationContext(operateMeta, entityType, operateOption, result);
        }
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.initializeOperationResult(result);
            }
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs(objects);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(validatorsArgs);
            }
            DynamicObject[] passed = validate(validatorsArgs.getValidators(), objects, operationKey, entityNumber,
                operateOption, result);
            if (passed.length > 0) {
                runTransaction(operationKey, entityNumber, entityType, passed, plugIns, result);
            }
        } catch (RuntimeException e) {
            addError(result, operationKey, e);
        } finally {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onReturnOperation(new ReturnOperationArgs(result));
            }
        }
        return result;
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(MainEntityType entityType, String operationKey) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<String> classNames = entityType.getOperationPlugins(operationKey);
        if (classNames == null) {
            return plugIns;
        }
        for (String className : classNames) {
            try {
                Object plugIn = Class.forName(className).getDeclaredConstructor().newInstance();
                plugIns.add((AbstractOperationServicePlugIn) plugIn);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot create operation plug-in " + className + " of "
                    + entityType.getName() + "." + operationKey, e);
            }
        }
        return plugIns;
    }

    /** Runs each validator on the objects still in; objects with errors drop out. Returns the objects left. */
    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] objects,
            String operationKey, String entityNumber, OperateOption option, OperationResult result) {
        List<ExtendedDataEntity> alive = new ArrayList<>(objects.length);
        for (int i = 0; i < objects.length; i++) {
            alive.add(new ExtendedDataEntity(objects[i], i, 0));
        }
        for (AbstractValidator validator : validators) {
            if (alive.isEmpty()) {
                break;
            }
            validator.setDataEntities(alive.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> entry : validator.getErrorMessages().entrySet()) {
                ExtendedDataEntity dataEntity = entry.getKey();
                for (String message : entry.getValue()) {
                    OperateErrorInfo info = new OperateErrorInfo(validator.getClass().getSimpleName(), message,
                        dataEntity.getBillPkId());
                    result.addErrorInfo(info);
                }
                alive.removeIf(e -> e == dataEntity);
            }
        }
        DynamicObject[] passed = new DynamicObject[alive.size()];
        for (int i = 0; i < passed.length; i++) {
            passed[i] = alive.get(i).getDataEntity();
        }
        return passed;
    }

    private static void runTransaction(String operationKey, String entityNumber, MainEntityType entityType,
            DynamicObject[] objects, List<AbstractOperationServicePlugIn> plugIns, OperationResult result) {
        DynamicObject[] done = objects;
        try {
            // In this stub only the keys "save" and "delete" change data, and any other key runs
            // the plug-ins without writing anything. The platform instead chooses the action from
            // the operation's configured type.
            if ("save".equals(operationKey)) {
                stamp(objects);
                DynamicObject[] saved = SaveServiceHelper.save(objects);
                if (saved != null) {
                    done = saved;
                }
            } else if ("delete".equals(operationKey)) {
                List<Object> pks = new ArrayList<>(objects.length);
                for (DynamicObject object : objects) {
                    pks.add(object.getPkValue());
                }
                DeleteServiceHelper.delete(entityNumber, new QFilter[] {new QFilter("id", "in", pks)});
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, done));
            }
        } catch (RuntimeException e) {
            // A failure here only records the error, and a save already done stays in the store.
            // In the platform, the operation's transaction would be rolled back instead.
            addError(result, operationKey, e);
            return;
        }
        for (DynamicObject object : done) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, done));
            }
        } catch (RuntimeException e) {
            addError(result, operationKey, e);
        }
    }

    /** creator/createtime of new objects (when empty) and modifier/modifytime, where the entity has them. */
    private static void stamp(DynamicObject[] objects) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject object : objects) {
            if (!object.getDataEntityState().getFromDatabase()) {
                if (object.containsProperty("creator") && isEmpty(object.get("creator"))) {
                    object.set("creator", userId);
                }
                if (object.containsProperty("createtime") && object.get("createtime") == null) {
                    object.set("createtime", now);
                }
            }
            if (object.containsProperty("modifier")) {
                object.set("modifier", userId);
            }
            if (object.containsProperty("modifytime")) {
                object.set("modifytime", now);
            }
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof Number && ((Number) value).longValue() == 0L);
    }

    private static void addError(OperationResult result, String operationKey, RuntimeException e) {
        LOG.error("operation " + operationKey + " failed", e);
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        result.addErrorInfo(new OperateErrorInfo(operationKey, message, null));
        result.setSuccess(false);
        if (result.getMessage() == null) {
            result.setMessage(message);
        }
    }
}
