/*
 * Describes one item: its ids, name, description, image, capacity and Availability slots.
 */
package uk.ac.mitedor.library.data.libcal

data class Item(
        val availability: List<Availability>,
        val capacity: Int,
        val description: String,
        val formid: Int,
        val id: Int,
        val image: String,
        val name: String
)
