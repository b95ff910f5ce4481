/** Stand-in of the platform class kd.bos.lang.Lang: the languages the stand-in knows; get() is the request's language. */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
