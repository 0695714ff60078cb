package lt.velsanix.android.ui.widget.viewridefinishedfeedback;

import lt.velsanix.android.model.EUser;

/**
 * The screen that shows ViewRideFinishedFeedback: it gives the signed-in user, sends the feedback
 * and closes the form.
 */
public interface IViewRideFinishedFeedback {

    EUser getCurrentUser();

    void submitFeedback(String amount, Integer ban, Integer rating, String comment, Integer causeId, String email);

    void closeFeedback();
}
