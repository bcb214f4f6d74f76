/*
 * Resolves strings, colors and drawables through the static application context, so callers need
 * no Context of their own. SDK checks pick the newer platform call where it exists, and the Int
 * and String extensions at the end forward to the top-level functions.
 */
package com.talrerio.rsvp.framewrok.utils.extensions

import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.core.content.ContextCompat
import com.talrerio.rsvp.TalreRioApplication

fun getString(resId: Int) : String{
    return TalreRioApplication.context.resources.getString(resId)
}
fun getColorCompat(resId: Int) : Int {
    return ContextCompat.getColor(TalreRioApplication.context, resId)
}
fun getDrawable(resId : Int) : Drawable?{
    return ContextCompat.getDrawable(TalreRioApplication.context, resId)
}

/**
 * Integer.toHexString keeps the alpha byte and adds no zero padding: opaque red 0xFFFF0000 gives
 * "#ffff0000", while 0x0000FF00 gives only "#ff00".
 */
fun getColorHex(colorResId : Int) : String{
    val colorInt =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TalreRioApplication.context.resources.getColor(colorResId, null)
        } else {
            TalreRioApplication.context.resources.getColor(colorResId)
        }
    return "#" + Integer.toHexString(colorInt)
}

@Suppress("DEPRECATION")
fun fromHtml(source: String): Spanned = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ->
        Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
    else -> Html.fromHtml(source)
}
fun isApiLessLollipop(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
/**
 * These JvmName values are needed because an Int extension compiles to a static method taking an
 * int, which would clash with the top-level function of the same name in this file class.
 */
@JvmName("getStringOf") fun Int.getString(): String = getString(this)
@JvmName("getDrawableOf") fun Int.getDrawable(): Drawable? = getDrawable(this)
@JvmName("fromHtmlOf") fun String.fromHtml(): Spanned = fromHtml(this)
