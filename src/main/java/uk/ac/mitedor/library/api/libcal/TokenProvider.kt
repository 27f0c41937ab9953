package uk.ac.mitedor.library.api.libcal

import com.google.gson.Gson
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.ac.mitedor.library.data.libcal.Token

class TokenProvider {
    suspend fun getToken(): Token? {
        var res: Token? = null
        // join() below suspends the caller until this block ends, so res is assigned before it is
        // returned; a failed fetch leaves it null rather than crashing the app.
        GlobalScope.launch(CoroutineExceptionHandler { _, _ -> }) {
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
                // Gson maps the response body onto Token; an empty body gives null. Gson skips the
                // constructor, so the token is built again for its expiresAt to be set.
                res = inputStream.reader().use { gson.fromJson(it, Token::class.java) }
                        ?.run { Token(access_token, expires_in, scope, token_type) }
            }
        }.join()
        return res
    }
}
