/*
 * Shows a four-page swipeable introduction and records the current onboarding version in shared
 * preferences when created. A button advances the pager and closes the screen on the last page. A
 * page-change listener switches the button label between Next and Finish, for both swipes and
 * button presses.
 */
package uk.ac.mitedor.library

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import kotlinx.android.synthetic.main.activity_onboard.*

import uk.ac.mitedor.library.adapter.OnboardPagerAdapter

class OnboardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboard)

        // set onboard version
        val sharedPref = getSharedPreferences("onboard", MODE_PRIVATE)
        // Stores the version from resources under "version" in the private "onboard" preferences
        // file, and apply() writes it in the background.
        sharedPref.edit().putInt("version", resources.getInteger(R.integer.onboardVersion)).apply()

        // set pager adapter
        onboardPager.adapter = OnboardPagerAdapter()
        indicator.setViewPager(onboardPager)

        // set up next button
        nextBtn.setOnClickListener {
            // Index 3 is the last of the adapter's four pages.
            if(onboardPager.currentItem == 3) {
                finish()
            }
            onboardPager.currentItem++
        }

        // change next button label
        onboardPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // pass
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // pass
            }

            override fun onPageSelected(position: Int) {
                if(position == 3) {
                    nextBtn.text = "Finish"
                } else {
                    nextBtn.text = "Next"
                }
            }

        })

    }

}
