/*
 * Receives the outcome of a permission check: granted, requested or refused.
 */
package com.ixmeno.screenrecorder.ui;

public interface PermissionCallback
{
	void onPermit(String sPermission);
	void onRequest(String sPermission);
	void onRestrict(String sPermission);
}
