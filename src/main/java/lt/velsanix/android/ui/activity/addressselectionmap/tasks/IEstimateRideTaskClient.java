/*
 * EstimateRideTask calls these in order: started, raw route JSON (possibly null), then the
 * estimate (possibly null) with directions.
 */
package lt.velsanix.android.ui.activity.addressselectionmap.tasks;

import com.tyczj.mapnavigator.Directions;

import lt.velsanix.android.model.EDistanceCalcResult;

public interface IEstimateRideTaskClient {
    void onRideEstimateStarted();

    void onRideEstimated(EDistanceCalcResult result, Directions directions);

    void onDirectionsReceived(String rawJson);
}
