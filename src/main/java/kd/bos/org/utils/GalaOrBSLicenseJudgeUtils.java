/*
 * Reports whether the license runs in single-organization management mode, through
 * LicenseServiceHelper.
 */
package kd.bos.org.utils;

import kd.bos.servicehelper.license.LicenseServiceHelper;

public class GalaOrBSLicenseJudgeUtils {
	/**
	 * 从license判断是否galaxy版本
	 *
	 */
	@Deprecated
	public static boolean isGalaxyLicense() {
		return LicenseServiceHelper.isSingleOrgManageMode();
	}
}
