/*
 * Robolectric tests of MainActivity with the stub content host: the playlist names load, and a
 * tap, Favorites and Telegram each start the expected intent. The second test works the
 * premium-key dialog that is already showing after setup, finding its views by text with the
 * helpers at the end.
 */
package com.example.myapplication1

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubContentHost
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun startHost() = StubContentHost.start()

    @Test
    fun listsPlaylistsAndOpensTheTappedOneFavoritesAndTelegram() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.playlistList)
        idleUntil { list.adapter != null }
        // The expected names and their order are what the stub list.json must give; the adapter
        // items are the bare names.
        assertEquals(listOf("Stub TV", "Gone TV"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        // performItemClick calls the listener from loadPlaylists directly, so the started intent
        // is there without idling.
        list.performItemClick(null, 0, 0)
        val playlist = shadowOf(activity).nextStartedActivity
        assertEquals(PlaylistActivity::class.java.name, playlist.component?.className)
        assertEquals("https://playlists.example/tv.m3u", playlist.getStringExtra("m3uLink"))
        assertEquals("Stub TV", playlist.getStringExtra("playlistName"))

        activity.findViewById<Button>(R.id.btnFavorites).performClick()
        assertEquals(FavoritesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activity.findViewById<Button>(R.id.btnTelegram).performClick()
        val telegram = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, telegram.action)
        assertEquals(SecureURL.getTelegramUrl(), telegram.dataString)
    }

    @Test
    fun keyDialogAsksForAKeyRefusesOneAndOpensTheWebsite() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        val signIn = root.withText("Sign In")

        signIn.performClick()
        // An empty key gives this toast synchronously; only the filled-in key below needs idling.
        assertEquals("Please enter premium key!", ShadowToast.getTextOfLatestToast())

        // The first EditText under the dialog's root is taken as the key field.
        root.descendants().filterIsInstance<EditText>().first().setText("12345")
        signIn.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != "Please enter premium key!" }
        // The key list host can't be had: every key is refused and the dialog stays.
        assertEquals("Network error! Check internet connection.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // findViewsWithText matches views whose text contains the string, ignoring case, so the
        // trailing space must appear in the button text.
        root.withText("Website ").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    /**
     * Throws NoSuchElementException when nothing matches, failing the test at the lookup.
     */
    private fun View.withText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()

    /**
     * The view and all its descendants, depth first, each parent before its children.
     */
    private fun View.descendants(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())
}
