/*
 * Holds the two immutable separators used to join an organization's long number and full name onto
 * its parent's. The no-argument constructor gives "!" and "_", so parent long number 1000 and
 * number 1001 join as 1000!1001.
 */
package kd.bos.org.model;

/**
 * 组织分隔符配置：长编码分隔符与长名称分隔符
 */
public class OrgSeparation {

    /** 默认长编码分隔符 */
    public static final String DEFAULT_LONGNUMBER_SEP = "!";
    /** 默认长名称分隔符 */
    public static final String DEFAULT_FULLNAME_SEP = "_";

    /** 长编码分隔符 */
    private final String longNumberSep;
    /** 长名称分隔符 */
    private final String fullNameSep;

    public OrgSeparation() {
        this(DEFAULT_LONGNUMBER_SEP, DEFAULT_FULLNAME_SEP);
    }

    public OrgSeparation(String longNumberSep, String fullNameSep) {
        this.longNumberSep = longNumberSep;
        this.fullNameSep = fullNameSep;
    }

    /**
     * 获取长编码分隔符
     */
    public String getLongNumberSep() {
        return longNumberSep;
    }

    /**
     * 获取长名称分隔符
     */
    public String getFullNameSep() {
        return fullNameSep;
    }
}
