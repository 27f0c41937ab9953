package uk.ac.mitedor.library.api.libcal

import com.google.gson.Gson
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.ac.mitedor.library.data.libcal.Token

class TokenProvider {
    suspend fun getToken(): Token? {
        var res: Token? = null
        // join() below suspends the caller until this block ends, so res is assigned before it is
        // returned.
        GlobalScope.launch {
            val url = URL("https://api2-eu.libcal.com/1.1/oauth/token")
            with(url.openConnection() as HttpsURLConnection) {
                doInput = true
                doOutput = true
                requestMethod = "POST"

                // The form body is written and the writer closed before connect() and the read.
                outputStream.bufferedWriter().use {
                    it.write("client_id=CLIENT_ID&client_secret=CLIENT_SECRET&grant_type=client_credentials")
                }

                connect()
                val gson = Gson()
                // Gson maps the response body onto Token; an empty body gives null.
                res = gson.fromJson(inputStream.reader(), Token::class.java)
            }
        }.join()
        return res
    }
}
