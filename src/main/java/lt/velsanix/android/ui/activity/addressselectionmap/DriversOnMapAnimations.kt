/*
 * Moves a map marker to a new position and heading over a 250 ms animation, turning it by the
 * shorter way around the circle. animateMarkerTo works out the turn angle and its sign once, and
 * then updateMarkerFrame applies the animated fraction to both position and rotation on every
 * frame.
 */
package lt.velsanix.android.ui.activity.addressselectionmap

import android.animation.ValueAnimator

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

import kotlin.math.abs

internal fun animateMarkerTo(marker: Marker, newPosition: LatLng, newRotation: Float) {
    val interpolator = LatLngInterpolator.LinearFixed()
    val animator = ValueAnimator()

    val startPosition = marker.position
    val startRotation = marker.rotation

    val rotationRange = 180f
    // Gives the smaller angle between the two headings, in the range 0 to 180, for inputs less
    // than 360 apart. For example, 10 and 350 differ by 340, so this is 180 - |340 - 180| = 20.
    val normalizedRotation = rotationRange - abs(abs(startRotation - newRotation) - rotationRange)
    val direction = rotationDirection(startRotation, newRotation)
    animator.addUpdateListener {
        updateMarkerFrame(
            interpolator,
            startPosition,
            newPosition,
            startRotation,
            direction,
            normalizedRotation,
            marker,
            it
        )
    }

    // Running the fraction from 0 to 1 lets each frame use it directly as the share of the path
    // already covered.
    animator.setFloatValues(0f, 1f)
    animator.duration = 250
    animator.start()
}

private fun updateMarkerFrame(
    interpolator: LatLngInterpolator,
    startPosition: LatLng,
    newPosition: LatLng,
    startRotation: Float,
    direction: Float,
    normalizedRotation: Float,
    marker: Marker,
    animation: ValueAnimator,
) {
    // Any exception thrown while setting the marker in a frame is swallowed, so that frame is
    // skipped and the animation keeps running.
    try {
        val v = animation.animatedFraction
        val newPosition = interpolator.interpolate(v, startPosition, newPosition)
        // With a start of 10, a turn of 20 and a direction of -1, the last frame sets 10 - 20 =
        // -10, which is the same heading as 350.
        val newRotation = startRotation + v * normalizedRotation * direction
        marker.rotation = newRotation
        marker.position = newPosition
    } catch (ex: Exception) {
    }
}

/**
 * Returns -1 for a counter-clockwise turn and 1 for a clockwise one, and 0 when the headings are
 * equal. For example, 350 to 10 gives a diff of -340, which falls to the else branch, so the
 * result is 1 and the marker turns 350 to 370, the same heading as 10.
 */
private fun rotationDirection(startRotation: Float, newRotation: Float): Float {
    val diff = newRotation - startRotation
    return when {
        abs(diff) == 0f -> 0f
        diff > 180 -> -1f
        diff < 0 && diff >= -180 -> -1f
        else -> 1f
    }
}
