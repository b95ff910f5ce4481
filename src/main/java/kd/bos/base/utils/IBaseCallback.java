/*
 * Declares a callback with no arguments and no result.
 */
package kd.bos.base.utils;

public interface IBaseCallback {
    void handle();
}
