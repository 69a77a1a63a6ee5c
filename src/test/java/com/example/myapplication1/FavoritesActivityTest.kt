/*
 * Robolectric tests of FavoritesActivity with the stub content host. Each test seeds favorites as
 * Gson JSON in favorites_pref before the activity is built, so onCreate reads them. One test taps
 * rows and checks the started channel or the not-available toast; the other confirms a removal and
 * checks the stored list and the empty message.
 */
package com.example.myapplication1

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubContentHost
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {

    private val playlist = "https://playlists.example/tv.m3u"

    @Before
    fun startHost() = StubContentHost.start()

    private fun open(vararg names: String): FavoritesActivity {
        // All favorites share one playlist address, and the stream URL and user agent asserted
        // after a tap are in none of these fields, so they must come from reading that playlist.
        val favorites = names.map { FavoriteChannel(it, "News", "Stub TV", playlist, null) }
        RuntimeEnvironment.getApplication().getSharedPreferences("favorites_pref", 0).edit()
            .putString("favorites_list", Gson().toJson(favorites)).commit()
        return Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
    }

    private fun FavoritesActivity.row(position: Int): View {
        val grid = findViewById<RecyclerView>(R.id.recyclerViewFavorites)
        // Without measure and layout the RecyclerView has no view holders, so
        // findViewHolderForAdapterPosition gives null and the !! below fails.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 2000)
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun tapReReadsThePlaylistAndPlaysTheChannelAsItIsNow() {
        val activity = open("News One", "Gone Channel")
        assertEquals("News One", activity.row(0).findViewById<TextView>(R.id.channelName).text)

        activity.row(0).performClick()
        // The start comes asynchronously, so the looper is idled until an intent is recorded.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val channel = shadowOf(activity).nextStartedActivity.getSerializableExtra("CHANNEL") as Channel
        assertEquals("https://streams.example/live/master.m3u8", channel.url)
        assertEquals("StubAgent/1.0", channel.userAgent)

        activity.row(1).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Channel not available now" }
        assertEquals("Channel not available now", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun yesRemovesTheFavouriteAndTheEmptyMessageShows() {
        val activity = open("News One")
        val empty = activity.findViewById<TextView>(R.id.emptyFavorites)
        assertEquals(View.GONE, empty.visibility)

        activity.row(0).findViewById<View>(R.id.favoriteButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !dialog.isShowing }

        assertEquals("News One removed from favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, empty.visibility)
        // Removing the last favorite stores an empty JSON array rather than deleting the key.
        assertEquals("[]", activity.getSharedPreferences("favorites_pref", 0).getString("favorites_list", null))
    }
}
