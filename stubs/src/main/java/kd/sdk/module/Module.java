/** Stand-in of the platform interface kd.sdk.module.Module: marker of an SDK module class. */
package kd.sdk.module;

public interface Module {
}
