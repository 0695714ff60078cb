/*
 * Saves and restores the view's mAppVersionTooOld flag in a Bundle that also wraps the parent
 * state, so the flag survives view recreation. save nests the superclass state first and then adds
 * the flag. restore reads the flag back and passes the nested parent state up, so both methods
 * must use the same key.
 */
package lt.velsanix.android.ui.widget.appversioncheck;

import android.os.Bundle;
import android.os.Parcelable;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "unchecked", "UnusedDeclaration", "deprecation" })
public class ViewAppVersionCheck$$Icepick<T extends ViewAppVersionCheck> extends Injector.View<T> {

  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper bundleHelper = new Injector.Helper("lt.velsanix.android.ui.widget.appversioncheck.ViewAppVersionCheck$$Icepick.", BUNDLERS);
  @Override public Parcelable restore(T target, Parcelable state) {
    // The cast relies on state having come from save, which returns the Bundle built by putParent.
    Bundle bundle = (Bundle) state;
    target.mAppVersionTooOld = bundleHelper.getBoolean(bundle, "mAppVersionTooOld");
    return super.restore(target, bundleHelper.getParent(bundle));
  }

  @Override public Parcelable save(T target, Parcelable state) {
    Bundle bundle = bundleHelper.putParent(super.save(target, state));
    bundleHelper.putBoolean(bundle, "mAppVersionTooOld", target.mAppVersionTooOld);
    return bundle;
  }
}
