/*
 * Plain mutable holder for one organization: internal and parent ids, the YZJ organization code
 * and its parent code, number, name, hierarchy level, enable and data status, flags and sort code.
 * Enum fields hold OrgPatternEnum, EnableEnum and StatusEnum values, whose toString gives the
 * stored code. Accessors only read or write fields, with no validation.
 */
package kd.bos.org.model;

/**
 * 组织实体
 */
public class OrgUnit {
	/** 内码Id */
	private long Id;
	
	/** 父内码Id */
	private long parentId;
	
	/** YZJ组织编码 */
	private String fyzjorgid;
	
	/** 父YZJ组织编码*/
	private String parentYzjOrgid;
	
	/** 组织编号 */
	private String number;
	
	/** 组织名称 */
	private String name;
	
	/** 业务组织层级 */
	private OrgPatternEnum orgpattern;
	
	/** 描述 */
	private String fcomment;
	
	/** 启用状态 */
	private EnableEnum enable;
	
	/** 数据状态 */ 
	private StatusEnum status;
	
	/** YZJ是否已导入 */
	private boolean fyzjimorted;
	
	/** 是否行政组织 */
	private boolean fisadministrative;
	
	/** 顺序号 */
	private String sortCode;
	
	/** 是否核算单元 */
	private boolean isAccountingOrg = false;
	
	/**
	 * Leaves every field at its default: ids 0, references null, flags false.
	 */
	public OrgUnit() {
		
	}
	
	/**
	 * Sets everything except parentId and sortCode, which stay 0 and null; the parent is then
	 * known only through parentYzjOrgid unless setParentId is called.
	 */
	public OrgUnit(long id, String fyzjorgid, String parentYzjOrgid, String number,
			String name, OrgPatternEnum orgpattern, String fcomment,
			EnableEnum enable, StatusEnum status, boolean fyzjimorted,
			boolean fisadministrative) {
		super();
		Id = id;
		this.fyzjorgid = fyzjorgid;
		this.parentYzjOrgid = parentYzjOrgid;
		this.number = number;
		this.name = name;
		this.orgpattern = orgpattern;
		this.fcomment = fcomment;
		this.enable = enable;
		this.status = status;
		this.fyzjimorted = fyzjimorted;
		this.fisadministrative = fisadministrative;
	}
	
	/** 带顺序号的构造 */
	public OrgUnit(long id, String fyzjorgid, String parentYzjOrgid, String number,
			String name, OrgPatternEnum orgpattern, String fcomment,
			EnableEnum enable, StatusEnum status, boolean fyzjimorted,
			boolean fisadministrative, String sortCode) {
		super();
		Id = id;
		this.fyzjorgid = fyzjorgid;
		this.parentYzjOrgid = parentYzjOrgid;
		this.number = number;
		this.name = name;
		this.orgpattern = orgpattern;
		this.fcomment = fcomment;
		this.enable = enable;
		this.status = status;
		this.fyzjimorted = fyzjimorted;
		this.fisadministrative = fisadministrative;
		// The only difference from the shorter constructor is this sortCode; parentId is still
		// left at 0.
		this.sortCode = sortCode;
	}
	
	public OrgPatternEnum getOrgpattern() {
		return orgpattern;
	}
	
	public void setOrgpattern(OrgPatternEnum orgpattern) {
		this.orgpattern = orgpattern;
	}
	
	public EnableEnum getEnable() {
		return enable;
	}
	
	public void setEnable(EnableEnum enable) {
		this.enable = enable;
	}
	
	/**
	 * Null unless set by a constructor or setStatus; no default status is applied.
	 */
	public StatusEnum getStatus() {
		return status;
	}
	
	public void setStatus(StatusEnum status) {
		this.status = status;
	}
	
	public long getId() {
		return Id;
	}
	
	public void setId(long id) {
		Id = id;
	}
	
	public long getParentId() {
		return parentId;
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getFcomment() {
		return fcomment;
	}
	
	public void setFcomment(String fcomment) {
		this.fcomment = fcomment;
	}

	public String getFyzjorgid() {
		return fyzjorgid;
	}

	public void setFyzjorgid(String fyzjorgid) {
		this.fyzjorgid = fyzjorgid;
	}

	public boolean isFyzjimorted() {
		return fyzjimorted;
	}

	public void setFyzjimorted(boolean fyzjimorted) {
		this.fyzjimorted = fyzjimorted;
	}

	public boolean isFisadministrative() {
		return fisadministrative;
	}

	public void setFisadministrative(boolean fisadministrative) {
		this.fisadministrative = fisadministrative;
	}

	public String getParentYzjOrgid() {
		return parentYzjOrgid;
	}

	public void setParentYzjOrgid(String parentYzjOrgid) {
		this.parentYzjOrgid = parentYzjOrgid;
	}

	public String getSortCode() {
		return sortCode;
	}

	public void setSortCode(String sortCode) {
		this.sortCode = sortCode;
	}

	/**
	 * 该组织是否为核算单元
	 */
	public boolean isAccounting() {
		// Backed by isAccountingOrg, which defaults to false and is set by neither constructor, so
		// only setAccounting changes it.
		return isAccountingOrg;
	}

	/**
	 * 设置该组织是否为核算单元
	 * @param isAccounting true为核算单元
	 */
	public void setAccounting(boolean isAccounting) {
		this.isAccountingOrg = isAccounting;
	}
}
