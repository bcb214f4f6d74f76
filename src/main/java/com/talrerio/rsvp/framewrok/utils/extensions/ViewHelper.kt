package com.talrerio.rsvp.framewrok.utils.extensions

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.talrerio.rsvp.TalreRioApplication
import com.google.android.material.snackbar.Snackbar

/**
 * Simple android.widget.Toast wrapper
 *
 * @param message the message to display in your Toast.
 */
fun View?.toast(message: String?) {
    // A null receiver or a view without a context shows nothing and throws nothing.
    this?.context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
}

/**
 * Extension function for android.widget.Toast
 *
 * Simple android.widget.Toast wrapper
 *
 * @param resId the string resource to display in your Toast
 */
fun View.toast(resId: Int) {
    toast(context.getString(resId))
}

/**
 * Simple SnackBar wrapper.
 *
 * @param message  the message to display in your SnackBar.
 * @param f        applied to the SnackBar before it is shown
 */
fun View.snackAlert(
    message: String,
    color: Int? = null,
    textColor: Int? = null,
    f: Snackbar.(snackBarView: View) -> Unit
) {
    val snackBar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT)

    color?.let { snackBar.view.setBackgroundColor(it) }
    textColor?.let { snackBar.setActionTextColor(it) }

    // f runs after the colours are applied, so it can override them. It receives the anchor view,
    // not the Snackbar's own view.
    snackBar.f(this)
    snackBar.show()
}

/**
 * Extension function for Snackbar
 *
 * Simple SnackBar wrapper.
 *
 * @param message  the message to display in your SnackBar.
 * @param f        applied to the SnackBar before it is shown
 */
fun View.snackAlert(
    message: Int,
    color: Int? = null,
    textColor: Int? = null,
    f: Snackbar.(snackBarView: View) -> Unit
) {
    val mSnackBar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT)
    color?.let { mSnackBar.view.setBackgroundColor(color) }
    textColor?.let { mSnackBar.setActionTextColor(it) }

    mSnackBar.f(this)
    mSnackBar.show()
}

/**
 * Extension function for Snackbar
 *
 *
 * View wrapper to create a SnackBar with an action button.
 *
 * @param action   the text to show for the button.
 * @param message  the message to display in your SnackBar.
 * @param listener the callback to fire when the button is clicked.
 */
fun View.snackAction(
    action: String,
    message: String,
    color: Int? = null,
    textColor: Int? = null,
    f: Snackbar.(snackBarView: View) -> Unit,
    listener : (View) -> Unit) {

    val snackBar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT)
    // The click is forwarded with the clicked action view.
    snackBar.setAction(action) { listener(it) }
    color?.let { snackBar.view.setBackgroundColor(it) }
    textColor?.let { snackBar.setActionTextColor(it) }

    snackBar.f(this)
    snackBar.show()
}

/**
 * General function: Covert DP to pixel
 *
 * @param dp
 *
 * @return float
 */
fun convertDpToPixel(dp: Float): Float {
    val resources = TalreRioApplication.context.resources
    val metrics = resources.displayMetrics
    // Scales by densityDpi / 160 from the application context, e.g. 480 dpi gives a factor of 3,
    // so 10dp becomes 30px.
    return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}
@JvmName("convertDpToPixelOf") fun Float.convertDpToPixel(): Float = convertDpToPixel(this)

/**
 * Conver sp to pixel float.
 *
 * @param sp      the sp
 * @param context the context
 *
 * @return the float
 */
fun spToPx(sp: Float, context: Context): Float {
    // Unlike dp, this also applies the user's font-size setting, so the result changes with system
    // font scale.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)
}

/**
 * Extension function for View
 *
 * Hide keyboard.
 */
fun View?.hideKeyboard() {
    (this?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
        this?.windowToken,
        0
    )
}

/**
 * Extension function for View
 *
 * Show keyboard.
 */
fun View?.showKeyboard() {
    (this?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(
        this,
        InputMethodManager.SHOW_FORCED
    )
}

/**
 * Extension function for View
 *
 * Make the View visible.
 */
fun View.setVisible() {
    visibility = View.VISIBLE
}

/**
 * Extension function for View
 *
 * Make the View gone.
 */
fun View.setGone() {
    visibility = View.GONE
}

/**
 * Extension function for View
 *
 * Make the View invisible.
 */
fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.temporaryDisableClick(time: Long = 1000){
    isClickable =false
    // The view is always made clickable again after time ms, even if it was not clickable before
    // this call.
    Handler(Looper.getMainLooper()).postDelayed(Runnable { isClickable =true }, time)
}

/**
 * Shows the View and animates its alpha from 0 to 1.
 */
fun View.fadeIn(){

    isClickable = true
    visibility = View.VISIBLE
    val animation = AlphaAnimation(0.0f, 1.0f)
    // fillAfter keeps the final alpha once the animation ends. The view's own alpha property is
    // never changed.
    animation.duration = 500
    animation.fillAfter = true
    startAnimation(animation)
}

/**
 * Animates the View's alpha from 1 to 0 and makes it non-clickable.
 */
fun View.fadeOut(){
    // Visibility is left unchanged, so the view keeps its layout space while transparent.
    this.isClickable = false

    val animation = AlphaAnimation(1.0f, 0.0f)
    animation.duration = 1000
    animation.fillAfter = true
    startAnimation(animation)
}
