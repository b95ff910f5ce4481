/** Stand-in of the platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn: base of operation plug-ins; OperationServiceHelper fills it and calls the hooks in order. */
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    /** The operation's metadata: "key" = the operation key. */
    protected Map<String, Object> operateMeta;
    /** The entity type the operation runs on. */
    protected MainEntityType billEntityType;
    private OperateOption option;
    private OperationResult operationResult;

    /** Stub-only: called by OperationServiceHelper before any hook. */
    public final void setOperationContext(Map<String, Object> operateMeta, MainEntityType billEntityType,
            OperateOption option, OperationResult operationResult) {
        this.operateMeta = operateMeta;
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationResult = operationResult;
    }

    public void initializeOperationResult(OperationResult result) {
        this.operationResult = result;
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
