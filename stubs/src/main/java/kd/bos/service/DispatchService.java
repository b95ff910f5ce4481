/**
 * Stand-in of the platform interface kd.bos.service.DispatchService: invokes an app's service method by name.
 * The stand-in loads the factory class by name, asks its static getService(String) for the service object
 * (a Class is instantiated) and invokes the public method of that name whose parameters take the arguments.
 */
package kd.bos.service;

public interface DispatchService {

    Object invoke(String factory, String serviceName, String methodName, Object... args) throws Exception;
}
