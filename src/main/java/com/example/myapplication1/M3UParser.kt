/*
 * Turns M3U playlist text into Channel objects by scanning it line by line. Tag lines (#EXTINF,
 * #KODIPROP license type and key, #EXTVLCOPT user agent, #EXTHTTP cookie) fill pending local
 * values. The next non-blank line not starting with # is taken as the stream url and closes one
 * Channel with whatever values are pending. Pending values are cleared only after a channel is
 * emitted.
 */
package com.example.myapplication1

import android.util.Base64

object M3UParser {
    fun parse(content: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        val lines = content.lines()

        // Pending state for the entry being read; a url line with no pending name is skipped and
        // clears nothing, so tags seen before it carry over to the next entry.
        var name: String? = null
        var logo: String? = null
        var group: String? = null
        var licenseKey: String? = null
        var licenseType: String? = null   // track DRM type
        var userAgent: String? = null   // track User-Agent
        var cookie: String? = null

        for (line in lines) {
            when {
                // Channel info line
                line.startsWith("#EXTINF:") -> {
                    // Needs a tvg-logo attribute; group 2 is the text after the first comma past
                    // it. For #EXTINF:-1 tvg-logo="a.png",News the logo is a.png and the name
                    // News; without tvg-logo the name falls back to the text after the line's
                    // first comma.
                    val regex = Regex("""tvg-logo="([^"]*)".*?,(.*)""")
                    val match = regex.find(line)

                    // Without a match the previous logo is kept
                    logo = match?.groupValues?.get(1) ?: logo
                    name = match?.groupValues?.get(2)?.trim() ?: line.substringAfter(",").trim()

                    // Grab category
                    val catRegex = Regex("""group-title="([^"]*)"""")
                    // Null when the line has no group-title; this becomes the channel category.
                    group = catRegex.find(line)?.groupValues?.get(1)?.trim()
                }

                // Detect DRM type
                line.startsWith("#KODIPROP:inputstream.adaptive.license_type=") -> {
                    // The prefix holds the line's first '=', so the whole value after it is kept,
                    // even if it contains '='.
                    licenseType = line.substringAfter("=").trim()
                }

                // Detect DRM license key
                line.startsWith("#KODIPROP:inputstream.adaptive.license_key=") -> {
                    val rawKey = line.substringAfter("=").trim()

                    if (rawKey.isNotBlank()) {
                        // Only strings made entirely of hex digits are converted; anything else is
                        // stored unchanged, and a blank value leaves an earlier key in place.
                        licenseKey = if (rawKey.matches(Regex("^[0-9a-fA-F]+$"))) {
                            // If raw is hex -> convert to Base64
                            hexToBase64(rawKey)
                        } else {
                            // Otherwise use the key as given
                            rawKey
                        }
                    }
                }

                // User agent
                line.startsWith("#EXTVLCOPT:http-user-agent=") -> {
                    userAgent = line.substringAfter("=").trim()
                }

                // Detect cookie
                line.startsWith("#EXTHTTP:") -> {
                    val regex = Regex("\"cookie\":\"([^\"]+)\"")
                    val match = regex.find(line)
                    // A #EXTHTTP line without a cookie field sets cookie back to null, dropping
                    // one read earlier for the same entry.
                    cookie = match?.groupValues?.get(1)?.trim()
                }

                // URL line
                line.isNotBlank() && !line.startsWith("#") -> {
                    val url = line.trim()
                    if (name != null) {
                        // The license key, converted or raw, is stored in drmLicenseUrl; referer
                        // is never set here, so it stays null.
                        channels.add(
                            Channel(
                                name = name,
                                url = url,
                                category = group,
                                logo = logo,
                                drmLicenseType = licenseType,   // pass type
                                drmLicenseUrl = licenseKey,
                                cookie = cookie,
                                userAgent = userAgent
                            )
                        )

                        // reset for next channel
                        name = null
                        logo = null
                        group = null
                        licenseKey = null
                        licenseType = null
                        userAgent = null
                        cookie = null
                    }
                }
            }
        }
        return channels
    }

    // Helper: Convert hex -> Base64
    private fun hexToBase64(hex: String): String {
        // Each pair of hex digits becomes one byte; an odd-length string leaves its last digit
        // unread.
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val index = i * 2
            // toInt(16) gives 0 to 255 and toByte keeps the low eight bits, e.g. "ff" is 255 and
            // becomes -1.
            val j = hex.substring(index, index + 2).toInt(16)
            bytes[i] = j.toByte()
        }
        // NO_WRAP keeps the Base64 result on one line with no trailing newline.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
