package com.meldalix.vvtrip.custom;

/**
 * 常量
 */
public class Constant {

	/** 分类ID，顺序同搜索页分类：全部产品、自由行、出境游、跟团游、签证、旅游团购、景点门票 */
	public static final String[] CATEGORY_ID_STR = { "34,37,81,67,51,65", "34", "37", "81", "67", "51", "65" };

	/** 证件类型，顺序同证件类型下拉框：身份证、护照 */
	public static final String[] CARDTYPE = { "身份证", "护照" };
}
