/*
 * Turns raw touches into a single sideways-swipe callback per gesture, in either direction.
 */
package gesture

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Calls onSwipe once a touch slides sideways across more than half of the view.
 */
abstract class SwipeListener : View.OnTouchListener {

    private var startX = 0f
    /**
     * Keeps onSwipe to one call per gesture; cleared on the next press.
     */
    private var swiped = false

    abstract fun onSwipe()

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.rawX
                swiped = false
            }
            // For a view 300 wide the limit is 150: a slide from x 100 to x 260 (160) fires, and
            // one to x 240 (140) does not.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP ->
                if (!swiped && abs(event.rawX - startX) > view.width / 2f) {
                    swiped = true
                    onSwipe()
                }
        }
        return true
    }
}
