/*
 * Fetches room-booking data from the LibCal space API over HTTPS and hands each result back as
 * LiveData that is filled later. Each public method returns an empty MutableLiveData at once, then
 * launches an IO coroutine that authenticates through setHeader, parses the JSON reply with Gson,
 * reshapes it and posts the result. An exception in that coroutine posts null instead. One bearer
 * token is cached in the instance and shared by all fetches until it expires.
 */
package uk.ac.mitedor.library.api.libcal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import java.net.URL
import java.util.Calendar
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.ac.mitedor.library.data.libcal.Categories
import uk.ac.mitedor.library.data.libcal.Category
import uk.ac.mitedor.library.data.libcal.Item
import uk.ac.mitedor.library.data.libcal.Location
import uk.ac.mitedor.library.data.libcal.Spaces
import uk.ac.mitedor.library.data.libcal.Token

class LibCalAPI : ViewModel() {
    /**
     * Null until the first request needs it; replaced only inside setHeader.
     */
    private var token: Token? = null
    private val tp = TokenProvider()
    private val gson = Gson()

    fun getPublicLocations(): LiveData<List<Location>> {
        val locations = MutableLiveData<List<Location>>()
        // The work runs off the main thread, so results are delivered with postValue rather than
        // setValue.
        GlobalScope.launch(Dispatchers.IO + failed(locations)) {
            val conn =
                    URL("https://api2-eu.libcal.com/1.1/space/locations?details=1").openConnection() as HttpsURLConnection
            setHeader(conn)
            conn.connect()
            // Building the ArrayList<Location> type at runtime lets Gson create Location objects
            // instead of generic maps.
            val listType = TypeToken.getParameterized(ArrayList::class.java, Location::class.java).type
            val temp: List<Location> =
                    InputStreamReader(conn.inputStream, Charsets.UTF_8).use { gson.fromJson(it, listType) }
            val filtered: MutableList<Location> = mutableListOf()
            // Only locations whose public flag is exactly 1 are kept; any other value drops the
            // entry.
            for (l in temp) if (l.public == 1) filtered.add(l)
            locations.postValue(filtered)
        }
        return locations
    }

    fun getCategories(location: Int): LiveData<List<Category>> {
        val categories = MutableLiveData<List<Category>>()
        GlobalScope.launch(Dispatchers.IO + failed(categories)) {
            val conn =
                    URL("https://api2-eu.libcal.com/1.1/space/categories/$location").openConnection() as HttpsURLConnection
            setHeader(conn)
            conn.connect()
            val listType = object : TypeToken<List<Categories>>() {}.type
            val temp: List<Categories> =
                    InputStreamReader(conn.inputStream, Charsets.UTF_8).use { gson.fromJson(it, listType) }
            // The reply is a list, and only its first entry's categories are used; an empty list
            // throws, so observers receive null.
            categories.postValue(temp[0].categories)
        }
        return categories
    }

    fun getSpaces(categories: List<Category>, day: Calendar = Calendar.getInstance()): LiveData<List<Item>> {
        val spaces = MutableLiveData<List<Item>>()
        GlobalScope.launch(Dispatchers.IO + failed(spaces)) {
            // For example, categories with cids 3 and 7 give the path segment "3,7", so one
            // request covers them all.
            val cids = categories.map { it.cid }.joinToString(",")
            val conn =
                    URL("https://api2-eu.libcal.com/1.1/space/category/$cids?details=1&availability=${day[Calendar.YEAR]}-${day[Calendar.MONTH] + 1}-${day[Calendar.DAY_OF_MONTH]}").openConnection() as HttpsURLConnection
            setHeader(conn)
            conn.connect()
            val listType = object : TypeToken<List<Spaces>>() {}.type
            val temp: List<Spaces> =
                    InputStreamReader(conn.inputStream, Charsets.UTF_8).use { gson.fromJson(it, listType) }
            val filtered: MutableList<Item> = mutableListOf()
            // Items of every returned category are merged into one list, in response order.
            for (s in temp) filtered.addAll(s.items)
            spaces.postValue(filtered)
        }
        return spaces
    }

    // A failed fetch posts null, which the observers skip, rather than crashing the app
    private fun <T> failed(data: MutableLiveData<T>) = CoroutineExceptionHandler { _, _ -> data.postValue(null) }

    // Fetches a new token when none is cached or it has expired, then sets the bearer header
    private suspend fun setHeader(conn: HttpsURLConnection) {
        if (token == null ||
                        Calendar.getInstance().after(token?.expiresAt)
        ) {
            // The new token is kept for the following requests.
            token = tp.getToken()
        }
        conn.setRequestProperty(
                "Authorization",
                "Bearer ${token?.access_token}"
        )
    }
}
