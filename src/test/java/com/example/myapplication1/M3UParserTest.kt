/*
 * Checks M3UParser.parse on one text: a URL before any #EXTINF gives no channel, a name keeps the
 * commas after its first one, and tags apply only to the channel whose URL follows them.
 */
package com.example.myapplication1

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class M3UParserTest {

    @Test
    fun readsEachChannelsTagsAndNeverCarriesThemOver() {
        val channels = M3UParser.parse(
            """
            #EXTM3U
            https://streams.example/no-name.ts
            #EXTINF:-1 tvg-logo="a.png" group-title="News",BBC, World
            #KODIPROP:inputstream.adaptive.license_type=clearkey
            #KODIPROP:inputstream.adaptive.license_key=0a0b
            #KODIPROP:inputstream.adaptive.license_key=
            #EXTVLCOPT:http-user-agent=Agent/2
            #EXTHTTP:{"cookie":"a=1"}
            https://streams.example/bbc.m3u8
            #EXTINF:-1,Plain Name
            #KODIPROP:inputstream.adaptive.license_key=https://keys.example/k
            #EXTHTTP:{"cookie":"b=2"}
            #EXTHTTP:{"other":"x"}
            https://streams.example/plain.mpd
            """.trimIndent()
        )

        // The second channel gets none of the first one's group, logo, type, cookie or agent, and
        // its cookie is null although an earlier #EXTHTTP line gave b=2; the first channel's empty
        // license_key line leaves its key non-empty.
        assertEquals(
            listOf(
                Channel("BBC, World", "https://streams.example/bbc.m3u8", "News", "a.png", "clearkey", "Cgs=", "a=1", "Agent/2"),
                Channel("Plain Name", "https://streams.example/plain.mpd", null, null, null, "https://keys.example/k", null, null)
            ),
            channels
        )
    }
}
