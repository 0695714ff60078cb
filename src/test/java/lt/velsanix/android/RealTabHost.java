package lt.velsanix.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost code run: Robolectric's shadows of TabHost and its TabSpec skip the
 * tabs, so DistrictPicker would draw both of its lists at once. Registered in
 * robolectric.properties for the start and the tests.
 */
public class RealTabHost {

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
