/*
 * Validates card numbers, expiry fields, names, emails, phone numbers and addresses. The pattern
 * checks go through validator, which rejects empty input before requiring a whole-string match.
 * Phone checks use libphonenumber with country code 972, and expiry years are compared against the
 * current Asia/Jerusalem year.
 */
package com.talrerio.rsvp.framewrok.utils.extensions

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.util.Calendar
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Digits only, 8 to 16 of them, so spaces or dashes fail.
 */
private const val CARD_NUMBER = "^[0-9]{8,16}\$"
private const val CVC = "^[0-9]{3,4}\$"

private val EMAIL_PATTERN = Pattern.compile(
    "^[A-Z0-9a-z._%+-]{2,20}@([A-Za-z0-9-]{1,20}\\.)+[A-Za-z]{2,4}\$"
)
/**
 * matches() requires the whole string to be ASCII letters and whitespace, because \p{Alpha} has no
 * Unicode flag here. An address may also hold letters of any script, digits and punctuation.
 */
private val NAMES_PATTERN = Pattern.compile("^[\\p{Alpha}\\s]+")
/**
 * Math symbols such as "+" belong to category Sm, not P, so an address containing one fails.
 */
private val ADDRESS_PATTERN = Pattern.compile("^[\\p{L}\\p{N}\\p{P}\\s]+")
@Suppress("unused")
private val DIGITS_PATTERN = Pattern.compile("[0-9]+")


/**
 * TextUtils.isEmpty treats null and zero length alike, and matches() must cover the whole text,
 * not a prefix.
 */
fun validator(data: Editable?, pattern: Pattern): Boolean = when {
        TextUtils.isEmpty(data) -> false
        else -> pattern.matcher(data).matches()
    }

fun String.isCVC() : Boolean = Pattern.matches(CVC, this)

fun String.isCardNumber() : Boolean = Pattern.matches(CARD_NUMBER, this)

/**
 * "07" becomes "7" and passes; "00" becomes "0" and fails; text that is not a number throws
 * NumberFormatException from toInt.
 */
fun String.validateExpMonth() : Boolean {
    return when {
        this.isEmpty() || this == "0" -> false
        this.startsWith("0") -> {
            this.replaceFirst("0","").toInt() in 1..12
        }
        else -> {
            this.toInt() in 1..12
        }
    }
}
/**
 * The year is read as two digits plus 2000, so "05" means 2005 and "30" means 2030.
 */
fun String.validateExpYear() : Boolean {
    return when {
        this.isEmpty() || this == "0" -> false
        this.startsWith("0") -> {
            (this.replaceFirst("0","").toInt()+2000) >= Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem")).get(Calendar.YEAR)
        }
        else -> {
            (this.toInt()+2000) >= Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem")).get(Calendar.YEAR)
        }
    }
}

/**
 * Returns Boolean?, giving null for null or empty input, which callers can tell apart from a
 * failed match.
 */
fun String?.isValidName() = if (isNullOrEmpty()) null else validator(SpannableStringBuilder(this), NAMES_PATTERN)

fun String.isValidEmail() : Boolean = validator(SpannableStringBuilder(this), EMAIL_PATTERN)

/**
 * Star and hash characters are stripped and the rest is parsed as a Long, which drops a leading
 * zero: "0501234567" becomes national number 501234567. Text that still does not parse becomes 0.
 */
fun String?.isValidPhone() : Boolean {
    if(this == null)
        return false
    val phoneUtil = PhoneNumberUtil.getInstance()
    val phoneNumber = Phonenumber.PhoneNumber()
    phoneNumber.countryCode = "+972".replace("+", "").toIntOrNull() ?: 0
    phoneNumber.nationalNumber = this.replace("\\*".toRegex(), "").replace("#".toRegex(), "").toLongOrNull() ?: 0L
    return phoneUtil.isValidNumber(phoneNumber)
}

fun String.isAddressValid() = validator(SpannableStringBuilder(this), ADDRESS_PATTERN)
val R_ELEGAL_INPUT = -1
val R_NOT_VALID = -2
val R_VALID = 1
