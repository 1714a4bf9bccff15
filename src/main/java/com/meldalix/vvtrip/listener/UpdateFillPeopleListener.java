/*
 * Receives deletes, adds and edits of person entries, held as maps and addressed by index.
 */
package com.meldalix.vvtrip.listener;

import java.util.Map;

public interface UpdateFillPeopleListener {
	public void onDelete(int index);
	public void onAdd(Map<String, Object> person);
	public void onEdit(Map<String, Object> person, int index);
}
