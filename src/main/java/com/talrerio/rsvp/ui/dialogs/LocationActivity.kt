/*
 * Hosts the location_activity layout in an AppCompat activity; onCreate only sets the content view
 * and adds no further behaviour.
 */
package com.talrerio.rsvp.ui.dialogs

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrerio.rsvp.R
import kotlin.lazy

class LocationActivity : AppCompatActivity() {
    private val TAG: String by lazy { LocationActivity::class.java.simpleName }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_activity)
    }
}
