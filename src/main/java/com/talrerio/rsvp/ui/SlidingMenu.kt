package com.talrerio.rsvp.ui

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes

/**
 * Side drawer with the SlidingMenu calls the app makes. attachToActivity moves the activity's
 * content into this layout, and setMenu inflates the menu above that content, hidden until
 * toggled. The menu is shown and hidden at once, without dragging or animation, so the sliding
 * and touch-mode settings are only kept.
 */
class SlidingMenu(context: Context) : FrameLayout(context) {

    fun interface OnOpenListener {
        fun onOpen()
    }

    /**
     * Side of the menu: LEFT (0) or RIGHT (1).
     */
    var mode: Int = LEFT
        set(value) {
            field = value
            updateMenuLayout()
        }

    /**
     * Pixels of content left uncovered beside the open menu; 0 makes the menu as wide as the
     * screen.
     */
    var behindOffset: Int = 0
        set(value) {
            field = value
            updateMenuLayout()
        }

    var fadeDegree: Float = 0f

    private var touchModeAbove: Int = TOUCHMODE_MARGIN
    private var slidingEnabled: Boolean = true
    private var onOpenListener: OnOpenListener? = null
    private var menu: View? = null

    val isMenuShowing: Boolean
        get() = menu?.visibility == View.VISIBLE

    fun setTouchModeAbove(touchMode: Int) {
        touchModeAbove = touchMode
    }

    fun setSlidingEnabled(enabled: Boolean) {
        slidingEnabled = enabled
    }

    fun setOnOpenListener(listener: OnOpenListener?) {
        onOpenListener = listener
    }

    /**
     * Wraps the activity's content views with this layout. Both slide styles wrap the content
     * view.
     */
    fun attachToActivity(activity: Activity, slideStyle: Int) {
        val contentParent = activity.findViewById<ViewGroup>(android.R.id.content)
        val children = (0 until contentParent.childCount).map { contentParent.getChildAt(it) }
        contentParent.removeAllViews()
        children.forEachIndexed { index, child ->
            addView(child, index, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        contentParent.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Inflates the menu layout above the content, hidden. Its views are part of the activity's
     * view tree from then on, so activity.findViewById finds them too.
     */
    fun setMenu(@LayoutRes layoutRes: Int) {
        menu?.let { removeView(it) }
        menu = LayoutInflater.from(context).inflate(layoutRes, this, false).apply {
            visibility = View.GONE
            // Touches on the menu stay in it and do not reach the content underneath.
            isClickable = true
        }
        addView(menu)
        updateMenuLayout()
    }

    fun toggle() {
        if (isMenuShowing) showContent() else showMenu()
    }

    fun toggle(animate: Boolean) {
        toggle()
    }

    private fun showMenu() {
        val menuView = menu ?: return
        menuView.visibility = View.VISIBLE
        onOpenListener?.onOpen()
    }

    private fun showContent() {
        menu?.visibility = View.GONE
    }

    private fun updateMenuLayout() {
        val menuView = menu ?: return
        menuView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            if (mode == RIGHT) {
                gravity = Gravity.RIGHT
                leftMargin = behindOffset
            } else {
                gravity = Gravity.LEFT
                rightMargin = behindOffset
            }
        }
    }

    companion object {
        const val LEFT = 0
        const val RIGHT = 1
        const val TOUCHMODE_MARGIN = 0
    }
}
