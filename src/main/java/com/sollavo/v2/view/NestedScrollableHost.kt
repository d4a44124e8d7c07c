package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Hosts a horizontally scrolling list inside a vertical one: a sideways drag that the hosted list
 * can follow stays with it, any other drag goes back to the outer list.
 */
class NestedScrollableHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = e.x
                initialY = e.y
                // Held off on every down, so the outer list can't take the gesture before its
                // direction is known.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - initialX
                val dy = e.y - initialY
                // Within the touch slop nothing changes and the outer list stays held off.
                if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                    val child = getChildAt(0)
                    // A drag to the right (dx > 0) needs the child to scroll toward its start,
                    // direction -1. With no child the drag counts as not sideways.
                    val sideways = abs(dx) > abs(dy) && child?.canScrollHorizontally(if (dx > 0) -1 else 1) == true
                    parent?.requestDisallowInterceptTouchEvent(sideways)
                }
            }
        }
        return super.onInterceptTouchEvent(e)
    }
}
