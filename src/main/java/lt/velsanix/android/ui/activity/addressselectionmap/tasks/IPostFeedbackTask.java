/*
 * Submits order feedback, then reports whether a driver-banned message should be sent.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

public interface IPostFeedbackTask {
    void submitFeedback(String orderId, Integer mark, Integer causeId, String comment, Integer amount, String feedbackMsg);

    void onFeedbackPosted(Boolean sendDriverBannedMessage);
}
