/** Stand-in of the platform class kd.bos.entity.plugin.args.ReturnOperationArgs: handed to the plug-ins last, with the operation's result. */
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {

    public ReturnOperationArgs(OperationResult operationResult) {
    }
}
