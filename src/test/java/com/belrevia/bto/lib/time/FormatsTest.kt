/*
 * Checks how DateTimeFormat formats and parses in its set time zone, and how FrameFormat looks up
 * a value. DateTimeFormat.timeZone is shared state that is changed in place, so every assertion
 * depends on the zone assigned before it.
 */
package com.belrevia.bto.lib.time

import com.belrevia.bto.lib.protocol.frame.FrameFormat
import java.text.ParseException
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FormatsTest {

    @Test
    fun dateTimesFormatAndParseInTheSetZone() {
        DateTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
        // 97445006 ms is 1 day, 3 h, 4 min, 5 s and 6 ms after the epoch, hence 03:04:05.006 on
        // day two in UTC.
        assertEquals("1970-01-02T03:04:05.006+0000", DateTimeFormat.format(Date(97445006L)))
        // Parsing honours the written offset: 05:04 at +0200 is 03:04 UTC, the same instant as
        // above.
        assertEquals(97445006L, DateTimeFormat.parse("1970-01-02T05:04:05.006+0200").time)
        DateTimeFormat.timeZone = TimeZone.getTimeZone("GMT+01:00")
        assertEquals("GMT+01:00", DateTimeFormat.timeZone.id)
        assertEquals("1970-01-02T04:04:05.006+0100", DateTimeFormat.format(Date(97445006L)))
        // 28 characters: 23 for the date and time with milliseconds, plus 5 for an offset such as
        // +0100.
        assertEquals(DateTimeFormat.formatNow().length, 28)
        // A string with no offset is rejected.
        assertThrows(ParseException::class.java) { DateTimeFormat.parse("1970-01-02T03:04:05.006") }
    }

    @Test
    fun frameFormatsMatchExactly() {
        assertEquals(FrameFormat.JPEG, FrameFormat.fromValue("jpeg"))
        assertEquals(FrameFormat.AVI, FrameFormat.fromValue("avi"))
        // Matching is case-sensitive, and a value with no match throws.
        assertThrows(IllegalArgumentException::class.java) { FrameFormat.fromValue("JPEG") }
    }
}
