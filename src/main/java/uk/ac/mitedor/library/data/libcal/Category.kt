/*
 * Names one category together with its cid and formid numbers.
 */
package uk.ac.mitedor.library.data.libcal

data class Category(
        val cid: Int,
        val formid: Int,
        val name: String
)
