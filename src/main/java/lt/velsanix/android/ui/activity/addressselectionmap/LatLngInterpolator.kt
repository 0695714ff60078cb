/*
 * Gives a point part of the way between two coordinates, with latitude moved linearly and
 * longitude moved across the 180° meridian when that way is shorter.
 */
package lt.velsanix.android.ui.activity.addressselectionmap

import com.google.android.gms.maps.model.LatLng

import kotlin.math.abs
import kotlin.math.sign

internal interface LatLngInterpolator {
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    class LinearFixed : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat = (b.latitude - a.latitude) * fraction + a.latitude
            var lngDelta = b.longitude - a.longitude

            // For example, going from longitude 170 to -170 gives a delta of -340, which becomes
            // 20. A fraction of 0.5 then gives 180, not 0.
            if (abs(lngDelta) > 180) {
                lngDelta -= sign(lngDelta) * 360
            }

            val lng = lngDelta * fraction + a.longitude
            return LatLng(lat, lng)
        }
    }

}
