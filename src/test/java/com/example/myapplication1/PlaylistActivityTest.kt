/*
 * Robolectric tests of PlaylistActivity on the stub playlists: the channel grid, logo loading,
 * category filter, search, opening a channel, adding a favorite once, and the toasts for a missing
 * or failed playlist. Each activity is built from an intent with m3uLink and playlistName extras,
 * as MainActivity sends them.
 */
package com.example.myapplication1

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubContentHost
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class PlaylistActivityTest {

    @Before
    fun startHost() = StubContentHost.start()

    private fun open(m3uLink: String?): PlaylistActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaylistActivity::class.java)
            .putExtra("m3uLink", m3uLink).putExtra("playlistName", "Stub TV")
        return Robolectric.buildActivity(PlaylistActivity::class.java, intent).setup().get()
    }

    /**
     * Waits for the adapter, set once the playlist has loaded asynchronously, then lays the grid
     * out tall enough that every row gets a view holder; an unbound row makes the !! throw.
     */
    private fun RecyclerView.names(): List<String> {
        idleUntil { adapter != null }
        measure(0, 0); layout(0, 0, 1000, 2000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.channelName).text.toString() }
    }

    @Test
    fun loadsTheGridFiltersAndOpensTheTappedChannel() {
        val activity = open("https://playlists.example/tv.m3u")
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerViewChannels)
        assertEquals(listOf("News One", "News Two", "Sports Live", "Match Replay"), grid.names())
        val logo = grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.channelLogo)
        // Waits for the adapter's logo thread to post a decoded bitmap from the host.
        assertTrue(idleUntil { logo.drawable is BitmapDrawable })

        val categories = activity.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        categories.measure(0, 0); categories.layout(0, 0, 1000, 200)
        // Category rows are bare TextViews, as CategoryAdapter inflates them, so the item view is
        // cast directly.
        val sports = categories.findViewHolderForAdapterPosition(1)!!.itemView as TextView
        assertEquals("Sports", sports.text)
        sports.performClick()
        // Only the two Sports channels remain, in playlist order.
        assertEquals(listOf("Sports Live", "Match Replay"), grid.names())

        // A search starts from every channel again and matches names or categories.
        activity.findViewById<EditText>(R.id.searchBar).setText("news t")
        // "news t" matches News Two but not News One, so the query is matched as one substring,
        // spaces included; NEWS below shows that case is ignored.
        assertEquals(listOf("News Two"), grid.names())
        activity.findViewById<EditText>(R.id.searchBar).setText("NEWS")
        assertEquals(listOf("News One", "News Two"), grid.names())

        // After the NEWS search row 0 is News One, and the Channel reaches PlayerActivity as a
        // Serializable extra under CHANNEL.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("https://streams.example/live/master.m3u8", (player.getSerializableExtra("CHANNEL") as Channel).url)
    }

    @Test
    fun favouriteIsSavedOnceAndSaysWhenItIsAlreadySaved() {
        val activity = open("https://playlists.example/tv.m3u")
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerViewChannels)
        grid.names()
        // Position 2 is Sports Live in the full, unfiltered grid.
        val star = grid.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.favoriteButton)

        star.performClick()
        assertEquals("Sports Live added to favorites", ShadowToast.getTextOfLatestToast())
        star.performClick()
        assertEquals("Sports Live is already in favorites", ShadowToast.getTextOfLatestToast())
        // The second tap only toasts: the saved JSON names the channel once and records the
        // playlist address it came from.
        val saved = activity.getSharedPreferences("favorites_pref", 0).getString("favorites_list", null)!!
        assertEquals(1, Regex("Sports Live").findAll(saved).count())
        assertTrue(saved.contains("\"playlistUrl\":\"https://playlists.example/tv.m3u\""))
    }

    @Test
    fun missingAddressAndFailedLoadToast() {
        open(null)
        assertEquals("Playlist URL not found!", ShadowToast.getTextOfLatestToast())
        // The stub host has no gone.m3u, so it answers 404 and the failure toast comes
        // asynchronously.
        open("https://playlists.example/gone.m3u")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Failed to load channels" }
        assertEquals("Failed to load channels", ShadowToast.getTextOfLatestToast())
    }
}
