/*
 * Data states with letter codes A, B and C; toString returns that code instead of the constant
 * name.
 */
package kd.bos.org.model;

import kd.sdk.annotation.SdkPublic;

/**
 * 数据状态
 */
@SdkPublic
public enum StatusEnum {
	/**
	 * 暂存
	 */
	TempSave("A"),
	/**
	 * 待审核
	 */
	UnChecked("B"),
	/**
	 * 已审核
	 */
	Checked("C");

	private final String nCode;

	private StatusEnum(String _nCode) {
		this.nCode = _nCode;
	}

	@Override
	public String toString() {
		return this.nCode;
	}
}
