/*
 * Formats and parses timestamps as date-time text with milliseconds and a numeric zone offset, all
 * through one shared formatter.
 */
package com.belrevia.bto.lib.time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateTimeFormat {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    /**
     * Reads and writes the shared formatter's zone, so a change applies to every later format,
     * formatNow and parse call.
     */
    var timeZone: TimeZone
        get() = dateFormat.timeZone
        set(value) {
            dateFormat.timeZone = value
        }

    fun formatNow(): String {
        return format(Date())
    }

    fun format(date: Date): String {
        return dateFormat.format(date)
    }

    @Throws(ParseException::class)
    fun parse(dateTimeString: String): Date {
        return dateFormat.parse(dateTimeString)
    }

}
