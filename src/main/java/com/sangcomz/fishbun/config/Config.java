/*
 * Holds mutable static settings shared across the whole process: selection limits, grid columns,
 * camera and pick flags, theme colors, request codes, intent extra keys and display text. Any code
 * may read or overwrite these fields, so a value set by one caller is what every later reader
 * sees.
 */
package com.sangcomz.fishbun.config;

import android.graphics.Color;

public class Config {

	/**
	 * -1 lies outside every valid zero-based index, so it can mark that no item is selected.
	 */
	public static int unselectedIndex = -1;
	public static int maxCount = 10;
	public static int spanCount = 3;
	public static int minCount = 0;

	public static boolean showCamera = false;
	public static boolean singlePick = false;

	/**
	 * Color.parseColor turns these hex strings into packed ARGB ints once, when the class first
	 * loads.
	 */
	public static int colorPrimary = Color.parseColor("#FB5820");
	public static int colorPrimaryDark = Color.parseColor("#e64a19");
	
	public static boolean cameraEnabled = false;

	public static int requestCodePick = 127;
	public static int requestCodeCamera = 128;
	public static int requestCodePermission = 128;

	public static String pathExtra = "intent_path";
	public static String addPathExtra = "intent_add_path";
	public static String positionExtra = "intent_position";

	public static String customTitle = "";
	public static String doneText = "";
	public static int maxImageWidth = 320;
}
