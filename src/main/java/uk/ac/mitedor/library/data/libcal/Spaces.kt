/*
 * Data class grouping a list of Item entries under a cid and formid.
 */
package uk.ac.mitedor.library.data.libcal

data class Spaces(
    val cid: Int,
    val formid: Int,
    val items: List<Item>
)
