package com.meldalix.vvtrip.listener;

import java.util.Date;

/**
 * Implementers get the chosen travel time as a java.util.Date.
 */
public interface BindFillDetailPlayTimeListener {
	/**
	 * @Title onBindPlayTime
	 * @Description 绑定出行时间
	 * @param playTime
	 */
	public void onBindPlayTime(Date playTime);
}
