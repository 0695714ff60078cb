/*
 * Wraps the map fragment's own view in a TouchableWrapper so touches on the map reach a listener,
 * while getView still returns the inner map view.
 */
package lt.velsanix.android.ui.widget.touchablemap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchableMapFragment extends SupportMapFragment {

    private TouchableWrapper touchWrapper;
    private View mapView;

    /**
     * Returns the map view kept by onCreateView, not the wrapper the framework attaches; null
     * before onCreateView runs.
     */
    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mapView = super.onCreateView(inflater, container, savedInstanceState);

        this.touchWrapper = new TouchableWrapper(this.getActivity());
        this.touchWrapper.addView(this.mapView);

        return touchWrapper;
    }

    /** @param listener may be null to remove the listener */
    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        // Only works after onCreateView has built the wrapper; before that touchWrapper is null.
        touchWrapper.setTouchListener(listener);
    }
}
