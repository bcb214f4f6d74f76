/*
 * Lets the user pick a guest filter and returns RESULT_OK whenever a choice is made. The
 * NEW_FILTER extra chooses between two modes. In new mode, filters come from
 * UserManager.guestsFilter and the choice is stored in UserManager.currentFilter; tapping the
 * header row clears that choice. In the other mode, GuestFilterSelectAdapter supplies the filters
 * and the choice goes into the companion's currentFilter. Every path closes with the same
 * slide-out animation.
 */
package com.talrerio.rsvp.ui.activities

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.caches.GuestCache
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.utils.extensions.convertDpToPixel
import com.talrerio.rsvp.framewrok.utils.extensions.getColorCompat
import com.talrerio.rsvp.ui.activities.abs.BaseActivity
import com.talrerio.rsvp.ui.adapters.decoration.SpacesItemDecoration
import com.talrerio.rsvp.ui.adapters.rsvp.FilterTablesGuestsAdapter
import com.talrerio.rsvp.ui.adapters.rsvp.GuestFilterSelectAdapter
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView

class FilterSelectActivity : BaseActivity() {

    companion object {
        const val SELECT_FILTER = 112
        const val NEW_FILTER="is_new_filter"
        /**
         * Looks the stored filter up again in GuestCache.filters, by side and then by
         * guestRelation, so currentFilter points at the instance the cache now holds. If nothing
         * is selected, or either key is gone, the selection is cleared.
         */
        fun refreshCurrentFilter() {
            if (currentFilter == null || !(GuestCache.getInstance().filters.containsKey(currentFilter?.side) && GuestCache.getInstance().filters[currentFilter?.side]?.containsKey(currentFilter?.guestRelation) == true)) {
                currentFilter = null
            } else {
                currentFilter = GuestCache.getInstance().filters[currentFilter?.side]?.get(currentFilter?.guestRelation)
            }
        }
        /**
         * Kept in the companion so it outlives this activity and other code can read it; the
         * private setter means only this class changes it.
         */
        var currentFilter: GuestCache.Filter? = null
            private set
    }

    /**
     * Falls back to false when the intent is null or has no extra, which selects the
     * GuestFilterSelectAdapter mode.
     */
    private val isNewFilter: Boolean by lazy { intent?.getBooleanExtra(NEW_FILTER,false) ?: false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isNewFilter) {
            setContentView(R.layout.fragment_filter_guests)
            initNewFilters()
        } else {
            setContentView(R.layout.activity_filter_select)
            loadUi()
        }
    }

    private fun loadUi() {
        initRecyclerView()
        // The lambda receives the chosen filter, stores it, and closes the screen with a result.
        val adapter = GuestFilterSelectAdapter {
            currentFilter = it
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun initNewFilters() {
        initImageViews()
        initTextViews()
        findViewById<RecyclerView>(R.id.rv).apply {
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(SpacesItemDecoration(convertDpToPixel(1f).toInt()))
            // The selection callback writes to UserManager.currentFilter, not to the companion's
            // currentFilter.
            adapter = FilterTablesGuestsAdapter(
                    UserManager.guestsFilter,
                    { filter ->
                        UserManager.currentFilter = filter
                        setResult(Activity.RESULT_OK)
                        finish()
                    })
        }
        // Tapping the header row clears the filter but still returns RESULT_OK, so the caller
        // treats "no filter" as a choice.
        findViewById<RelativeLayout>(R.id.filterSelectLayout).setOnClickListener {
            UserManager.currentFilter = null
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun initTextViews() {
        // Only initNewFilters calls this, so in practice the table-guest total is the one shown.
        val total = if (isNewFilter) {
            GuestCache.getInstance().totalTableGuestsAmount
        } else {
            GuestCache.getInstance().totalGuestNumber
        }

        // The header shows the number of cached guest objects, while the second line shows the
        // guest total computed above.
        val guestSize = GuestCache.getInstance().allObjects.size
        findViewById<FontableTextView>(R.id.guestName).text = "${getString(R.string.no_filter_title)} ($guestSize)"
        findViewById<FontableTextView>(R.id.guestNum).text = "$total ${getString(R.string.guests)}"

    }

    private fun initImageViews() {
        findViewById<ImageView>(R.id.guestIcon).setColorFilter(getColorCompat(R.color.white))
        findViewById<ImageView>(R.id.filter_head_icon).setColorFilter(getColorCompat(R.color.black))

    }

    override fun finish() {
        super.finish()
        // Runs on every exit path, so the screen always slides out upward over a held background.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up)
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            itemAnimator = DefaultItemAnimator()
            // Spaces rows 1dp apart, converted to pixels and truncated toward zero.
            addItemDecoration(SpacesItemDecoration(convertDpToPixel(1f).toInt()))
        }
    }


}
