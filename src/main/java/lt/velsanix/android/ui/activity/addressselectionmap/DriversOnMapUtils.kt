/*
 * Keeps one map marker per driver ID in sync with a driver list stored as JSON in shared
 * preferences. refreshDrivers runs under a lock and reads the order status first. For the listed
 * order statuses it removes every marker. Otherwise it drops markers whose driver is missing or
 * has no coordinates, adds markers for new drivers, and animates existing ones to their new
 * position and heading. Marker icons are built from drawables on first use and cached for reuse.
 */
package lt.velsanix.android.ui.activity.addressselectionmap

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.appcompat.content.res.AppCompatResources

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import lt.velsanix.android.BuildConfig
import lt.velsanix.android.VelsaNix
import lt.velsanix.android.R
import lt.velsanix.android.model.EDriver
import lt.velsanix.android.model.EOrder
import lt.velsanix.android.model.EOrder.OrderStatus

class DriversOnMapUtils {
    /**
     * A null isSelected is treated as not selected. Each icon is built only the first time it is
     * needed and then reused.
     */
    fun groupMarkerIcon(context: Context, isSelected: Boolean?): BitmapDescriptor {
        return if (isSelected == true) {
            if (!::icMarkerSelectedGroup.isInitialized) icMarkerSelectedGroup =
                drawableToDescriptor(AppCompatResources.getDrawable(context, R.drawable.ic_marker_selected_group))
            icMarkerSelectedGroup
        } else {
            if (!::icMarkerNotSelectedGroup.isInitialized) icMarkerNotSelectedGroup =
                drawableToDescriptor(AppCompatResources.getDrawable(context, R.drawable.ic_marker_not_selected_group))
            icMarkerNotSelectedGroup
        }
    }

    fun refreshDrivers(context: Context, map: GoogleMap?, order: EOrder?) {
        logDebug("refreshDriversOnMap()")

        // The lock keeps concurrent refreshes from changing markersById at the same time.
        synchronized(lock) {
            // A null order matches none of these statuses, so drivers are still shown.
            if (
                order?.status == OrderStatus.Waiting ||
                order?.status == OrderStatus.Arriving ||
                order?.status == OrderStatus.Arrived ||
                order?.status == OrderStatus.Carrying ||
                order?.status == OrderStatus.Completed
            ) {
                for ((_, marker) in markersById) {
                    try {
                        marker.remove()
                    } catch (ex: Exception) {
                    }
                }
                markersById.clear()
            } else {
                // If the stored list is missing, blank or cannot be parsed, freshDriverIds is
                // null. The filter below then removes every marker.
                val drivers = loadDrivers()
                val freshDriverIds = drivers?.mapNotNull { it.id }

                // Collecting the keys into a list first lets entries be removed from the map while
                // looping over them.
                for (key in markersById.keys.filter { freshDriverIds?.contains(it) != true }) {
                    try {
                        markersById[key]?.remove()
                    } catch (ex: Exception) {
                    }
                    markersById.remove(key)
                }

                if (drivers != null) {
                    for (driver in drivers) {
                        val latitude = driver.latitude
                        val longitude = driver.longitude

                        // A driver with no latitude or no longitude loses its marker instead of
                        // being placed.
                        if (latitude == null || longitude == null) {
                            try {
                                markersById.get(driver.id)?.remove()
                            } catch (ex: Exception) {
                            }
                            markersById.remove(driver.id)
                        } else if (driver.id != null) {
                            val currentMarker = markersById[driver.id]
                            val newPosition = LatLng(latitude.toDouble(), longitude.toDouble())
                            // A missing direction is drawn as heading 0.
                            val newRotationAngle = driver.direction?.toFloat() ?: 0f

                            if (currentMarker == null) {
                                // When map is null or addMarker fails, nothing is stored, so the
                                // driver is tried again as new on the next refresh.
                                val addedMarker = map?.let {
                                    try {
                                        it.addMarker(
                                            MarkerOptions()
                                                .icon(groupMarkerIcon(context, driver.isSelected))
                                                .position(newPosition)
                                                .rotation(newRotationAngle)
                                                .anchor(0.5f, 0.5f)
                                        )
                                    } catch (ex: Exception) {
                                        null
                                    }
                                }

                                addedMarker?.let {
                                    markersById[driver.id!!] = it
                                }
                            } else {
                                try {
                                    // The icon is set again on every refresh so that a change in
                                    // the selection shows up on existing markers.
                                    currentMarker.setIcon(groupMarkerIcon(context, driver.isSelected))
                                } catch (ex: Exception) {
                                }
                                animateMarkerTo(
                                    marker = currentMarker,
                                    newPosition = newPosition,
                                    newRotation = newRotationAngle,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * May be null. In that case loadDrivers returns null and every marker is cleared on refresh.
     */
    private val prefs: SharedPreferences? = VelsaNix.getInstance().prefs
    /**
     * Maps driver ID to its marker. It is only read and written inside synchronized(lock).
     */
    private val markersById = mutableMapOf<String, Marker>()
    private val lock = Any()
    /**
     * These caches are filled by groupMarkerIcon and checked with isInitialized before use.
     */
    private lateinit var icMarkerSelectedGroup: BitmapDescriptor
    private lateinit var icMarkerNotSelectedGroup: BitmapDescriptor

    /**
     * A null drawable falls back to the default marker icon. Otherwise the drawable is drawn at
     * its own intrinsic size onto a new ARGB bitmap.
     */
    private fun drawableToDescriptor(drawable: Drawable?): BitmapDescriptor {
        return if (drawable == null) {
            BitmapDescriptorFactory.defaultMarker()
        } else {
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            BitmapDescriptorFactory.fromBitmap(bitmap)
        }
    }

    /**
     * A blank string or a JSON parse failure both give null rather than an empty list.
     */
    private fun loadDrivers(): List<EDriver>? {
        return prefs?.getString("PREFS_ESTIMATION_DRIVERS", null)
            ?.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    Gson().fromJson<List<EDriver>>(
                        it, object : TypeToken<List<EDriver>>() {}.type
                    )
                } catch (ex: Exception) {
                    null
                }
            }
            .also {
                logDebug("getDrivers() size=${it?.size}")
            }
    }

    private fun logDebug(message: String) {
        // Only the debug flag is read; the message is not written anywhere.
        if (BuildConfig.debug) {
        }
    }
}
