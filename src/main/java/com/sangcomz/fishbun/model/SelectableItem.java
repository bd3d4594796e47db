/*
 * Pairs a name with a position and a checked flag that starts false. The position can be changed
 * after construction, but the name is fixed by the constructor.
 */
package com.sangcomz.fishbun.model;

public class SelectableItem {
	boolean checked = false;
	String name;
	int position;

	public SelectableItem(int position, String name) {
		this.position = position;
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

}
