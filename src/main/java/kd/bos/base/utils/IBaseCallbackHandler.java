/*
 * Declares a callback taking any number of arguments and returning one untyped result.
 */
package kd.bos.base.utils;

public interface IBaseCallbackHandler {
    Object handle(Object... params);
}
