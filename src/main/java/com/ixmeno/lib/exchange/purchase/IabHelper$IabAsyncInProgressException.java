/*
 * Checked exception that declares nothing, so it carries no message or cause.
 */
package com.ixmeno.lib.exchange.purchase;

public class IabHelper$IabAsyncInProgressException extends Exception {
}
