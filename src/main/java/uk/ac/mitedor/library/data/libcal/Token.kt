/*
 * Holds an access token and the moment it expires.
 */
package uk.ac.mitedor.library.data.libcal

import java.io.Serializable
import java.util.Calendar

class Token(
        val access_token: String,
        val expires_in: Int,
        val scope: String,
        val token_type: String
): Serializable {
    /**
     * Construction time plus expires_in seconds, so 3600 means one hour after the Token is built.
     */
    val expiresAt: Calendar = Calendar.getInstance().apply {
        add(Calendar.SECOND, expires_in)
    }
}
