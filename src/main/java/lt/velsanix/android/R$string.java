/*
 * Empty holder with a private constructor, so it cannot be instantiated.
 */
package lt.velsanix.android;

public final class R$string {
  private R$string() {}
}
