package kd.bos.org.utils;

public enum TaskStatus {
	/** 初始化 **/
	A,
	/** 等待处理 **/
	B,
	/** 处理中 **/
	C,
	/** 查错 **/
	D,
	/** 部分完成 **/
	E,
	/** 完成 **/
	F
}
