/** Stand-in of the platform interface kd.bos.devportal.api.BizAppService: which business app a form/entity belongs to. */
package kd.bos.devportal.api;

public interface BizAppService {

    /** The id of the app that owns the entity (in the stand-in the app id is the schema's app number); null if unknown. */
    String getAppIdByFormNum(String formNumber);
}
