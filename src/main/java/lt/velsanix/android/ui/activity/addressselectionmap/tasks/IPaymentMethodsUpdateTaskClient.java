/*
 * Callbacks for loading payment methods: start, the loaded array, and whether a method was
 * selected.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import lt.velsanix.android.model.EPaymentMethod;

public interface IPaymentMethodsUpdateTaskClient {
    void onPaymentMethodsStarted();

    void onPaymentMethodsLoaded(EPaymentMethod[] result);

    void onPaymentMethodSelected(Boolean selected);
}
