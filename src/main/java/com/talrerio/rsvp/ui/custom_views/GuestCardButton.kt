/*
 * A chip-style text view that shows a guest relation's name inside a FlowLayout, filled with that
 * relation's color and outlined with a dashed white border while selected. The context-only and
 * relation constructors set padding, text size and a click handler, and defer layout params and
 * background styling through post. A click unselects every sibling and then selects this chip.
 * refreshUI does nothing until the posted setup has run and set canRefresh.
 */
package com.talrerio.rsvp.ui.custom_views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.models.GuestRelation
import com.talrerio.rsvp.framewrok.utils.extensions.convertDpToPixel
import com.talrerio.rsvp.framewrok.utils.extensions.getDrawable
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.monkeytechy.commonutils.DpUtils
import org.apmem.tools.layouts.FlowLayout

open class GuestCardButton : FontableTextView {

    /**
     * Stays false until the posted setup installs the layered background, because refreshUI casts
     * background to LayerDrawable.
     */
    private var canRefresh: Boolean = false
    private val dp5 by lazy { 5f.convertDpToPixel().toInt() }
    private val dp4 by lazy { 4f.convertDpToPixel().toInt() }
    private val dp10 by lazy { 10f.convertDpToPixel().toInt() }

    var guestRelation: GuestRelation? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, guestRelation: GuestRelation) : super(context) {
        this.guestRelation = guestRelation
        init()
    }

    protected fun init() {
        if (guestRelation != null) {
            text = guestRelation?.name
        }
        gravity = Gravity.CENTER
        setPadding(dp10, dp5, dp10, dp5)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setOnClickListener {
            // Requires the parent to be a FlowLayout whose children are all GuestCardButtons, or
            // these casts throw.
            val layout: FlowLayout = parent as FlowLayout
            for (i in 0 until layout.childCount) {
                (layout.getChildAt(i) as GuestCardButton).unSelect()
            }
            select()
        }
        // Runs after construction, and the params set here replace any the parent assigned when
        // the view was added.
        post {
            val layoutParams: FlowLayout.LayoutParams = FlowLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    DpUtils.getPixelsFromDP(context, 28)
            )
            layoutParams.setMargins(dp5, dp4, dp5, dp4)
            // A relation with id 7 always starts a new row in the flow layout.
            if (guestRelation?.id == 7L) layoutParams.setNewLine(true)
            this.layoutParams = layoutParams
            setTextColor(Color.WHITE)
            setFont(context, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background = R.drawable.shape_rect_no_color_with_inner_dashed_rect.getDrawable()
                val layerDrawable: LayerDrawable = background as LayerDrawable
                val gradientDrawable: GradientDrawable? = layerDrawable.findDrawableByLayerId(R.id.your_shape) as? GradientDrawable
                // Fills the base layer with the relation's color, or transparent when the relation
                // or its color is null.
                gradientDrawable?.setColor(Color.parseColor(guestRelation?.color ?: "#00000000"))
                val dashGradientDrawable = layerDrawable.findDrawableByLayerId(R.id.dashLine) as? GradientDrawable
                // The dashed layer gets no fill, so only the stroke set in refreshUI shows.
                dashGradientDrawable?.setColor(Color.parseColor("#00000000"))
            }
            requestLayout()
            // Set before refreshUI so the current isSelected state, including a select() made
            // before this ran, is drawn.
            canRefresh = true
            refreshUI()
        }
    }

    fun select() {
        isSelected = true
        refreshUI()
    }

    fun unSelect() {
        isSelected = false
        refreshUI()
    }

    private fun refreshUI() {
        if (!canRefresh) return
        val gradientDrawable = (background as LayerDrawable).findDrawableByLayerId(R.id.dashLine) as? GradientDrawable
        // Draws a 1dp stroke with 1dp dashes and 1.5dp gaps, white when selected and transparent
        // otherwise.
        gradientDrawable?.setStroke(1f.convertDpToPixel().toInt(), if (isSelected) Color.WHITE else Color.TRANSPARENT, 1f.convertDpToPixel(), 1.5f.convertDpToPixel())
    }
}
