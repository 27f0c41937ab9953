/*
 * Shows the spaces of one library location, grouped by category. The location id and name arrive
 * as intent extras, and the categories for that id are observed. Each category gets a titled
 * section that is added to the list at once. Its own spaces observation then fills it with rows as
 * results arrive.
 */
package uk.ac.mitedor.library

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import kotlinx.android.synthetic.main.activity_space_spaces.*

import uk.ac.mitedor.library.api.libcal.LibCalAPI

class SpaceSpacesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_space_spaces)

        // get lid
        val lid = intent.getIntExtra("lid", 0)

        // get api
        val api = ViewModelProviders.of(this).get(LibCalAPI::class.java)

        // set title
        val title: TextView = findViewById(R.id.locationName)
        title.text = intent.getStringExtra("name")

        // get categories
        api.getCategories(lid).observe(this, Observer {data ->

            if(data != null) {

                // Sections are added in category order, so their order on screen does not depend
                // on which spaces request answers first.
                for(category in data) {

                    // layout inflater inflater thing
                    val section = layoutInflater.inflate(R.layout.space_list, spacesList, false) as LinearLayout
                    section.id = View.generateViewId()

                    // set title
                    val title: TextView = section.findViewById(R.id.locationTitle)
                    title.text = category.name

                    // get spaces
                    api.getSpaces(listOf(category)).observe(this, Observer { data ->

                        if(data != null) {

                            for(space in data) {

                                val row = layoutInflater.inflate(R.layout.space_list_item, section, false)
                                row.id = View.generateViewId()

                                // set text
                                val text: TextView = row.findViewById(R.id.listItemText)
                                // For example, a space named Room 1 with capacity 6 shows as "Room
                                // 1 (capacity 6)".
                                text.text = "${space.name} (capacity ${space.capacity})"

                                // add to linearlayout
                                section.addView(row)

                            }

                        }

                    })

                    // add to source
                    spacesList.addView(section)

                }

            }

        })

    }

}
