/*
 * Mutable holder that pairs a category's integer id with its display name, filled through two
 * setters.
 */
package com.meldalix.vvtrip.entity;

/**
 * 商品分类
 */
public class Category {

	private int categoryId;
	private String categoryName;

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
