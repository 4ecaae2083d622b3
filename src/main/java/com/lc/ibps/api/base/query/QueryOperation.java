package com.lc.ibps.api.base.query;

/**
 * 查询操作类型，operation() 为请求中使用的类型字符串。
 * 前缀表示值类型：S 字符串、L 长整型、N 整型、DB 双精度、BD 高精度、FT 浮点、SN 短整型、D 日期；
 * 后缀 LS 小于、L 小于等于、GT 大于、G 大于等于、MV 多值。
 */
public enum QueryOperation {

	/** 长整型小于 */
	LLS("LLS"),
	/** 整型小于 */
	NLS("NLS"),
	/** 双精度小于 */
	DBLS("DBLS"),
	/** 高精度小于 */
	BDLS("BDLS"),
	/** 浮点小于 */
	FTLS("FTLS"),
	/** 短整型小于 */
	SNLS("SNLS"),
	/** 日期小于 */
	DLS("DLS"),
	/** 长整型小于等于 */
	LL("LL"),
	/** 整型小于等于 */
	NL("NL"),
	/** 双精度小于等于 */
	DBL("DBL"),
	/** 高精度小于等于 */
	BDL("BDL"),
	/** 浮点小于等于 */
	FTL("FTL"),
	/** 短整型小于等于 */
	SNL("SNL"),
	/** 日期小于等于 */
	DL("DL"),
	/** 长整型大于 */
	LGT("LGT"),
	/** 整型大于 */
	NGT("NGT"),
	/** 双精度大于 */
	DBGT("DBGT"),
	/** 高精度大于 */
	BDGT("BDGT"),
	/** 浮点大于 */
	FTGT("FTGT"),
	/** 短整型大于 */
	SNGT("SNGT"),
	/** 日期大于 */
	DGT("DGT"),
	/** 长整型大于等于 */
	LG("LG"),
	/** 整型大于等于 */
	NG("NG"),
	/** 双精度大于等于 */
	DBG("DBG"),
	/** 高精度大于等于 */
	BDG("BDG"),
	/** 浮点大于等于 */
	FTG("FTG"),
	/** 短整型大于等于 */
	SNG("SNG"),
	/** 日期大于等于 */
	DG("DG"),
	/** 字符串多值 */
	SMV("SMV"),
	/** 字符串模糊多值 */
	SLMV("SLMV"),
	/** 字符串左模糊多值 */
	SLLMV("SLLMV"),
	/** 字符串右模糊多值 */
	SLRMV("SLRMV"),
	/** 长整型多值 */
	LMV("LMV"),
	/** 整型多值 */
	NMV("NMV"),
	/** 双精度多值 */
	DBMV("DBMV"),
	/** 高精度多值 */
	BDMV("BDMV"),
	/** 浮点多值 */
	FTMV("FTMV"),
	/** 短整型多值 */
	SNMV("SNMV"),
	/** 日期多值 */
	DMV("DMV");

	/**
	 * Each string equals the constant's name, so operation() and name() agree; keep them equal
	 * when adding entries.
	 */
	private final String operation;

	/**
	 * L is both the long prefix and the less-or-equal suffix, so read the suffix first: LL is long
	 * less-or-equal, and LLS is long less-than.
	 */
	QueryOperation(String operation) {
		this.operation = operation;
	}

	public String operation() {
		return operation;
	}
}
