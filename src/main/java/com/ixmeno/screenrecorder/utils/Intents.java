/*
 * Holds three action-name string constants for capture start or stop, file rescan and file open.
 */
package com.ixmeno.screenrecorder.utils;

public class Intents {
	public static final String ACTION_START_STOP = "com.ixmeno.action.capture.start_or_stop";
	public static final String ACTION_FILES_RESCAN = "com.ixmeno.action.capture.files_rescan";
	public static final String ACTION_FILES_OPEN = "com.ixmeno.action.capture.files_open";

}
