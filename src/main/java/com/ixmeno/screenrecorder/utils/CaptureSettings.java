/*
 * Declares an empty settings class with no fields or methods.
 */
package com.ixmeno.screenrecorder.utils;

public class CaptureSettings {
}
