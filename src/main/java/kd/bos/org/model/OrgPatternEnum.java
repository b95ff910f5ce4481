/*
 * Organization hierarchy levels coded "1" to "4"; toString returns that code rather than the
 * constant name, so string conversion yields digits.
 */
package kd.bos.org.model;

/**
 * 业务组织层级
 */
public enum OrgPatternEnum {

	/**
	 * 集团
	 */
	Company("1"),
	/**
	 * 公司
	 */
	SubCompany("2"),
	/**
	 * 业务部门
	 */
	BizDepartment("3"),
	/**
	 * 部门
	 */
	Department("4");

	/** 枚举值 */
	private final String nCode;

	private OrgPatternEnum(String _nCode) {
		this.nCode = _nCode;
	}

	@Override
	public String toString() {
		return this.nCode;
	}
}
