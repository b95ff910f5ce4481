/** Stand-in support class kd.bos.stub.Platform (not a platform class): puts the whole platform stand-in back to its start state. */
package kd.bos.stub;

import kd.bos.cache.CacheFactory;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormView;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.yzj.service.YzjOrgServiceImpl;

public final class Platform {

    /** Empties the store (presets reloaded), caches, settings, grants, files, inbox, Yunzhijia directory and request context. */
    public static void reset() {
        Store.reset();
        CacheFactory.reset();
        BaseAppParameterServiceHelper.reset();
        SystemParamServiceHelper.reset();
        I18nServiceHelper.reset();
        PermissionServiceHelper.reset();
        MessageCenterServiceHelper.reset();
        FileServiceFactory.reset();
        ThreadPools.reset();
        YzjOrgServiceImpl.reset();
        FormView.reset();
        RequestContext.reset();
    }
}
