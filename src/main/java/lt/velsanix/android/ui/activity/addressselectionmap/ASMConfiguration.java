/*
 * Supplies the default and selection map zoom levels: 17 on API level 23 (M) and newer, 16 below
 * it.
 */
package lt.velsanix.android.ui.activity.addressselectionmap;

import android.os.Build;

public class ASMConfiguration {

	public static float getDefaultMapZoom() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return 17F;
		} else {
			return 16F;
		}
	}

	public static float getSelectionMapZoom() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return 17F;
		} else {
			return 16F;
		}
	}

}
