/*
 * Declares the SDK module kd.bos.org, which covers the org, servicehelper.org and orgview
 * packages.
 */
package kd.bos.org;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.org", desc="组织", includePackages = { "kd.bos.org",
        "kd.bos.servicehelper.org", "kd.bos.orgview"})
public class OrgModule implements Module {
}
