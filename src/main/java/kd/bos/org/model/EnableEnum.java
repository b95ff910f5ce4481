/*
 * Enable state whose toString gives its code, "1" for Enable and "0" for Disable, not the constant
 * name.
 */
package kd.bos.org.model;

import kd.sdk.annotation.SdkPublic;

/**
 * 启用状态
 */
@SdkPublic
public enum EnableEnum {
	/**
	 * 启用
	 */
	Enable("1"),
	/**
	 * 禁用
	 */
	Disable("0");

	private final String nCode;

	private EnableEnum(String _nCode) {
		this.nCode = _nCode;
	}

	@Override
	public String toString() {
		return this.nCode;
	}

}
