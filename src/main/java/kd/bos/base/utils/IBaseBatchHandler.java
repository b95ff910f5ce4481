/*
 * Callback that receives one batch of items as a list, usable as a lambda.
 */
package kd.bos.base.utils;

import java.util.List;

/**
 * 包操作接口
 */
@FunctionalInterface
public interface IBaseBatchHandler<T> {

    void Handle(List<T> batchList);
}
