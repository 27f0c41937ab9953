/*
 * Keeps a slot's two ends as text and parses each into a Date.
 */
package uk.ac.mitedor.library.data.libcal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Availability(val from: String, val to: String) {
    /**
     * Text after the minutes is ignored; text that does not match throws ParseException.
     */
    fun getFromDate() =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH).parse(from)

    fun getToDate() =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH).parse(to)
}
