// Stand-in for Icepick's Bundler: a custom way to keep one field in a Bundle (none are used here).
package icepick;

public interface Bundler<T> {
}
