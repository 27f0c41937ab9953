/*
 * Immutable value for one location; data class equality compares all five fields.
 */
package uk.ac.mitedor.library.data.libcal

data class Location(
        val formid: Int,
        val lid: Int,
        val name: String,
        val public: Int,
        val terms: String
)
