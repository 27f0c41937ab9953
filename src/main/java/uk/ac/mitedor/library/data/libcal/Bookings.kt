/*
 * Carries one booking: its ids, the booker's name and email, its status, and its from and to times
 * as text.
 */
package uk.ac.mitedor.library.data.libcal

data class Bookings(
    val bookId: String,
    val cid: Int,
    val eid: Int,
    val email: String,
    val firstName: String,
    val fromDate: String,
    val lastName: String,
    val lid: Int,
    val status: String,
    val toDate: String
)
