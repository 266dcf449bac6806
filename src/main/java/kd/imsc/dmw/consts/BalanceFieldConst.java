package kd.imsc.dmw.consts;

/**
 * 余额字段常量类
 * 
 */
public class BalanceFieldConst {
	/** 序号  */
	public static final String F_seq                  =  "seq"                  ;
	
	/** 科目     */
	public static final String F_account              =  "account"              ;
	/** 科目代码  */
	public static final String F_account_number       =  "accountnumber"        ;
	/** 科目名称  */
	public static final String F_account_name         =  "accountname"          ;
	/** 科目方向  */
	public static final String F_account_dc           =  "accountdc"            ;
	/** 核算维度  */
	public static final String F_assgrp               =  "assgrp"              ;
	/** 核算维度  */
	public static final String F_assgrpjson          =  "assgrpjson"         ;
	/** 核算维度  */
	public static final String F_assgrpname          =  "assgrpname"         ;
	/** 期初原币  */
	public static final String F_beginfor             =  "beginfor"             ;
	/** 期初本位币  */
	public static final String F_beginlocal           =  "beginlocal"           ;
	/** 账簿类型  */
	public static final String F_booktype             =  "booktype"             ;
	/** 账簿类型编码  */
	public static final String F_booktype_number      =  "booktype.number"      ;
	/** 借方原币  */
	public static final String F_debitfor             =  "debitfor"             ;
	/** 借方本位币  */
	public static final String F_debitlocal           =  "debitlocal"           ;
	/** 贷方原币  */
	public static final String F_creditfor             =  "creditfor"             ;
	/** 贷方本位币  */
	public static final String F_creditlocal           =  "creditlocal"           ;
	/** 币别  */
	public static final String F_currency             =  "currency"             ;
	/** 币别编码  */
	public static final String F_currency_number      =  "currency.number"      ;
	/** 币别名称  */
	public static final String F_currency_name        =  "currency.name"        ;
	/** 期末原币  */
	public static final String F_endfor               =  "endfor"               ;
	/** 期末本位币  */
	public static final String F_endlocal             =  "endlocal"             ;
	/** 组织  */
	public static final String F_org                  =  "org"                  ;
	/** 组织编码  */
	public static final String F_org_number           =  "org.number"           ;
	/** 期间  */
	public static final String F_period               =  "period"               ;
	/** 期间编码  */
	public static final String F_period_number        =  "period.number"        ;
	/** 本年借方原币  */
	public static final String F_yeardebitfor         =  "yeardebitfor"         ;
	/** 本年借方本位币  */
	public static final String F_yeardebitlocal       =  "yeardebitlocal"       ;
	/** 本年贷方原币  */
	public static final String F_yearcreditfor         =  "yearcreditfor"         ;
	/** 本年贷方本位币  */
	public static final String F_yearcreditlocal       =  "yearcreditlocal"       ;
}
