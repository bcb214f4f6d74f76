package com.talrerio.rsvp.ui.activities.abs

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's activities. Subscriptions added to compositeDisposable are cleared when the
 * activity is destroyed.
 */
open class BaseActivity : AppCompatActivity() {

    protected val compositeDisposable = CompositeDisposable()

    /**
     * Hides the soft keyboard of the focused view. Without a focused view there is nothing to hide.
     */
    open fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        currentFocus?.let { imm?.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    fun showShortToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }
}
