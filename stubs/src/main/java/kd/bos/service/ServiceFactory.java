/** Stand-in of the platform class kd.bos.service.ServiceFactory: gives the in-process implementation of a platform service interface. */
package kd.bos.service;

import kd.bos.devportal.api.BizAppService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == BizAppService.class) {
            BizAppService service = BizAppServiceHelp::getAppIdByFormNum;
            return (T) service;
        }
        throw new IllegalArgumentException("no such service in the platform stand-in: " + serviceClass);
    }
}
