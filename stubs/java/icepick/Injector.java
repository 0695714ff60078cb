// Stand-in for Icepick's Injector: base of the $$Icepick classes, and the Bundle access they use.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Map;

public class Injector {

	/** Saves and restores the @State fields of a View; the base keeps the state as it is. */
	public static class View<T> extends Injector {

		public Parcelable save(T target, Parcelable state) {
			return state;
		}

		public Parcelable restore(T target, Parcelable state) {
			return state;
		}
	}

	/** Puts and reads values in a Bundle under keys starting with the given prefix. */
	public static class Helper {

		private final String prefix;

		/** No custom bundlers are used, so the map is not read. */
		public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
			this.prefix = prefix;
		}

		/** A new Bundle holding the parent's state. */
		public Bundle putParent(Parcelable parent) {
			Bundle bundle = new Bundle();
			bundle.putParcelable(prefix + "$$PARENT", parent);
			return bundle;
		}

		public Parcelable getParent(Bundle bundle) {
			return bundle.getParcelable(prefix + "$$PARENT");
		}

		public void putParcelable(Bundle bundle, String key, Parcelable value) {
			bundle.putParcelable(prefix + key, value);
		}

		public Parcelable getParcelable(Bundle bundle, String key) {
			return bundle.getParcelable(prefix + key);
		}

		public void putString(Bundle bundle, String key, String value) {
			bundle.putString(prefix + key, value);
		}

		public String getString(Bundle bundle, String key) {
			return bundle.getString(prefix + key);
		}

		public void putBoxedInt(Bundle bundle, String key, Integer value) {
			bundle.putSerializable(prefix + key, value);
		}

		public Integer getBoxedInt(Bundle bundle, String key) {
			return (Integer) bundle.getSerializable(prefix + key);
		}

		public void putBoolean(Bundle bundle, String key, boolean value) {
			bundle.putBoolean(prefix + key, value);
		}

		public boolean getBoolean(Bundle bundle, String key) {
			return bundle.getBoolean(prefix + key);
		}
	}
}
