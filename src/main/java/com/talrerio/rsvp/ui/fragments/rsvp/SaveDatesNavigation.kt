/*
 * A callable that acts only when the fragment's host is a MainActivity: it reloads the main
 * fragment when opened from the preview, and otherwise toggles the main menu.
 */
package com.talrerio.rsvp.ui.fragments.rsvp

import com.talrerio.rsvp.ui.activities.MainActivity

class SaveDatesNavigation(private val fragment: RsvpPreviewFragment,
                          private val isFromPreviewFragment: Boolean) : () -> Unit {

    override fun invoke() {
        when (fragment.activity) {
            is MainActivity -> {
                if (isFromPreviewFragment) {
                    (fragment.activity as MainActivity?)?.loadMainFrag()
                } else {
                    (fragment.activity as MainActivity?)?.mainMenu?.toggle()
                }

            }
        }
    }
}
