/*
 * Saves and restores the feedback view's @State fields for Icepick. save first lets the superclass
 * save its state and stores that as the parent inside a Bundle through the helper H, then writes
 * each field under its own key. restore reads the same keys back into the view and passes the
 * parent state on to the superclass. Both methods use the same ten keys, so a field added to one
 * must also be added to the other.
 */
package lt.velsanix.android.ui.widget.viewridefinishedfeedback;

import android.os.Bundle;
import android.os.Parcelable;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

import lt.velsanix.android.model.EOrderSavable;

public class ViewRideFinishedFeedback$$Icepick<T extends ViewRideFinishedFeedback> extends Injector.View<T> {
  /**
   * Nothing is put into this map, so H works only with the built-in Bundle types used below.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("lt.velsanix.android.ui.widget.viewridefinishedfeedback.ViewRideFinishedFeedback$$Icepick.", BUNDLERS);

  @Override public Parcelable restore(T target, Parcelable state) {
    Bundle bundle = (Bundle) state;
    target.mOrder = (EOrderSavable) H.getParcelable(bundle, "mOrder");
    target.mCurrencyCode = H.getString(bundle, "mCurrencyCode");
    target.mEnteredRating = H.getBoxedInt(bundle, "mEnteredRating");
    target.mEnteredPrice = H.getString(bundle, "mEnteredPrice");
    target.mEnteredEmail = H.getString(bundle, "mEnteredEmail");
    target.mEnteredCauseId = H.getBoxedInt(bundle, "mEnteredCauseId");
    target.mEnteredComment = H.getString(bundle, "mEnteredComment");
    target.mEnteredBan = H.getBoxedInt(bundle, "mEnteredBan");
    target.wasFeedbackPosted = H.getBoolean(bundle, "wasFeedbackPosted");
    target.mSkipChanges = H.getBoolean(bundle, "mSkipChanges");
    return super.restore(target, H.getParent(bundle));
  }

  @Override public Parcelable save(T target, Parcelable state) {
    // The parent state is saved first and nested in the bundle, so restore can hand it back to the
    // superclass after the fields are read.
    Bundle bundle = H.putParent(super.save(target, state));
    H.putParcelable(bundle, "mOrder", target.mOrder);
    H.putString(bundle, "mCurrencyCode", target.mCurrencyCode);
    H.putBoxedInt(bundle, "mEnteredRating", target.mEnteredRating);
    H.putString(bundle, "mEnteredPrice", target.mEnteredPrice);
    H.putString(bundle, "mEnteredEmail", target.mEnteredEmail);
    H.putBoxedInt(bundle, "mEnteredCauseId", target.mEnteredCauseId);
    H.putString(bundle, "mEnteredComment", target.mEnteredComment);
    H.putBoxedInt(bundle, "mEnteredBan", target.mEnteredBan);
    H.putBoolean(bundle, "wasFeedbackPosted", target.wasFeedbackPosted);
    H.putBoolean(bundle, "mSkipChanges", target.mSkipChanges);
    return bundle;
  }
}
