/*
 * Pairs a named lid with the list of Category entries under it.
 */
package uk.ac.mitedor.library.data.libcal

data class Categories(
        val categories: List<Category>,
        val lid: Int,
        val name: String
)
