/*
 * Checked exception with no members of its own, so only the implicit no-argument constructor
 * exists.
 */
package com.ixmeno.lib.exchange.purchase;

public class IabException extends Exception {
}
