/** Stand-in of the platform class kd.bos.yzj.service.YzjServiceFactory: gives the in-memory Yunzhijia directory service. */
package kd.bos.yzj.service;

import kd.bos.yzj.interfaces.IYzjOrgService;

public class YzjServiceFactory {

    public static IYzjOrgService getOrgService() {
        return new YzjOrgServiceImpl();
    }
}
