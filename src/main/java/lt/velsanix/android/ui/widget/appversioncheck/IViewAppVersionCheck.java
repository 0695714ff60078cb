/*
 * Callbacks through which the version-check view reports dismissal or confirmation.
 */
package lt.velsanix.android.ui.widget.appversioncheck;

public interface IViewAppVersionCheck {

    public abstract void onDismissed(boolean isCancel, boolean isNo);

    public abstract void onConfirmed();
}
