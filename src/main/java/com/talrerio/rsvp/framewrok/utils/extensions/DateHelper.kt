/*
 * Formats nullable dates with fixed SimpleDateFormat patterns and turns them into Calendars in the
 * Asia/Jerusalem zone. getCallWaveEnd combines both steps, moving a date forward by its weekday
 * and then printing it with the day name.
 */
package com.talrerio.rsvp.framewrok.utils.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * A null date gives null here, while the two formatters below give an empty string.
 */
fun Date?.formatDateWithTime(): String? = this?.let { date ->
    SimpleDateFormat("HH:mm | dd.MM.yyyy").format(date)
}
fun Date?.formatDateWithoutTime(): String = this?.let { date ->
    SimpleDateFormat("dd.MM.yyyy").format(date)
}?:""
fun Date?.formatDateWithoutTimeWithDay(): String = this?.let { date ->
    SimpleDateFormat("dd.MM.yyyy (EEEE)").format(date)
}?:""


fun getCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))
fun Date?.toCalendar(): Calendar? = this?.let {
    getCalendar().apply {
        time = it
    }
}
/**
 * Sunday to Tuesday move two days and Wednesday or Thursday move four, so a Sunday on day 10 gives
 * Tuesday, day 12; Friday and Saturday stay unchanged. A lenient Calendar rolls day-of-year values
 * past the year's end into the next year.
 */
fun Date?.getCallWaveEnd() : String{
   val day = this.toCalendar()?.get(Calendar.DAY_OF_YEAR) ?: return ""
   return this?.toCalendar()?.let {c ->
       when(c.get(Calendar.DAY_OF_WEEK)){
           Calendar.SUNDAY,Calendar.MONDAY,Calendar.TUESDAY ->{
               c.set(Calendar.DAY_OF_YEAR,day + 2)
           }
           Calendar.WEDNESDAY,Calendar.THURSDAY ->{
               c.set(Calendar.DAY_OF_YEAR,day + 4)
           }
           else -> {
           }
       }
        c.time
    }
    .formatDateWithoutTimeWithDay()
}
