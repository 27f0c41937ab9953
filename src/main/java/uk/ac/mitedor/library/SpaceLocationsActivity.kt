/*
 * Lists library locations from the LibCal view model and opens SpaceSpacesActivity for the tapped
 * one. Each time the observed data changes, the list is emptied and rebuilt with one row per
 * location. Each row is labelled and wired to start the next screen with that location's lid and
 * name as extras.
 */
package uk.ac.mitedor.library

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import kotlinx.android.synthetic.main.activity_space_locations.*

import uk.ac.mitedor.library.api.libcal.LibCalAPI

class SpaceLocationsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_space_locations)

        // get api
        val api = ViewModelProviders.of(this).get(LibCalAPI::class.java)

        // The observer is tied to this activity's lifecycle, so updates stop once it is destroyed;
        // a null value leaves the current rows in place.
        api.getPublicLocations().observe(this, Observer {data ->

            if(data != null) {

                // clear list obviously
                locationsList.removeAllViews()

                // cycle locations
                for(location in data) {

                    // Inflated without attaching, so the row takes the list's layout params but is
                    // added only after it is set up.
                    val row = layoutInflater.inflate(R.layout.space_list_item, locationsList, false)
                    row.id = View.generateViewId()

                    // update text
                    val text: TextView = row.findViewById(R.id.listItemText)
                    text.text = location.name

                    // add click listener
                    row.setOnClickListener {

                        val intent = Intent(this, SpaceSpacesActivity::class.java)
                        // The keys "lid" and "name" are the ones SpaceSpacesActivity reads back.
                        intent.putExtra("lid", location.lid)
                        intent.putExtra("name", location.name)
                        startActivity(intent)

                    }

                    // stick to list
                    locationsList.addView(row)

                }

            }

        })

    }

}
