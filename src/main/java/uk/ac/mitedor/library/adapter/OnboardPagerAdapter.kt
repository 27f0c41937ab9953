/*
 * Supplies the four onboarding pages to a ViewPager, building each page from one layout with a
 * picture and caption chosen by position. The inflated card is added to the container and also
 * returned as the page key. That is what lets isViewFromObject compare by equality and lets
 * destroyItem cast the key back to a View for removal.
 */
package uk.ac.mitedor.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import uk.ac.mitedor.library.R

class OnboardPagerAdapter : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return `object` == view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val card = LayoutInflater.from(container.context).inflate(R.layout.onboard_page, container, false)
        card.id = View.generateViewId()

        // set image and description
        val image = card.findViewById<ImageView>(R.id.onboardImage)
        val description = card.findViewById<TextView>(R.id.onboardText)
        // With getCount at 4, positions run from 0 to 3, so the else branch serves only the last
        // page.
        when(position) {

            0 -> {
                image.setImageResource(R.drawable.picture1)
                description.text = "Welcome to the University of Liverpool Library App!"
            }
            1 -> {
                image.setImageResource(R.drawable.picture2)
                description.text = "You can use the app as a pass for the Library gates and to borrow books and laptops"
            }
            2 -> {
                image.setImageResource(R.drawable.picture3)
                description.text = "View and renew books you currently have on loan"
            }
            else -> {
                image.setImageResource(R.drawable.picture4)
                description.text = "And access key library services"
            }

        }

        // append to pager
        container.addView(card)
        return card

    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return 4
    }

}
