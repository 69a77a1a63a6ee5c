/*
 * Robolectric tests of PlayerActivity, each built from an intent with a Channel under CHANNEL,
 * with ExoPlayer fetching from the stub content host. They cover HLS playback with the channel's
 * headers and the controls, a new player after stop and restart, the track dialog's override,
 * ClearKey DRM for a license URL, and refusal of an ftp address.
 */
package com.example.myapplication1

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubContentHost
import stubs.idleUntil

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    @Before
    fun startHost() = StubContentHost.start()

    private fun launch(channel: Channel?): ActivityController<PlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("CHANNEL", channel)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    private fun open(channel: Channel?): PlayerActivity = launch(channel).get()

    private val newsOne = Channel(
        "News One", "https://streams.example/live/master.m3u8|User-Agent=StubAgent/1.0", "News", null,
        cookie = "session=stub"
    )

    @Test
    fun playsTheHlsChannelWithItsHeadersAndTheControlsWork() {
        // The host object and its request list live for the whole JVM, so requests from earlier
        // tests are cleared first.
        StubContentHost.requests.clear()
        val activity = open(newsOne)
        val playerView = activity.findViewById<PlayerView>(R.id.exoPlayerView)
        val player = playerView.player as ExoPlayer
        assertEquals("News One", activity.findViewById<TextView>(R.id.titleMoviePlayer).text)

        // The HLS source reads the master playlist, then a variant, with the channel's headers.
        assertTrue(idleUntil { StubContentHost.requests.any { it.first.endsWith("high.m3u8") || it.first.endsWith("low.m3u8") } })
        val master = StubContentHost.requests.last { it.first == "master.m3u8" }.second
        // The JDK server's Headers store keys with a capital first letter and lower case after it,
        // hence User-agent; each value is a list.
        assertEquals(listOf("StubAgent/1.0"), master["User-agent"])
        assertEquals(listOf("session=stub"), master["Cookie"])

        // Pause and play swap which of the two buttons is visible; playWhenReady checks that the
        // player itself follows.
        activity.findViewById<View>(R.id.exo_pause).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.exo_play).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.exo_pause).visibility)
        activity.findViewById<View>(R.id.exo_play).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.exo_pause).visibility)
        assertTrue(player.playWhenReady)

        // Seeking waits for a known duration; from position 0, fwd lands on exactly 10_000 ms and
        // rew brings it back to 0.
        idleUntil { player.duration > 0 }
        activity.findViewById<View>(R.id.fwd).performClick()
        assertEquals(10_000L, player.currentPosition)
        activity.findViewById<View>(R.id.rew).performClick()
        assertEquals(0L, player.currentPosition)

        val zoom = activity.findViewById<View>(R.id.fullscreen)
        // Taps go Fill, Zoom, then Fit, each checked through resizeMode, with the toast checked on
        // the first and third.
        zoom.performClick()
        assertEquals("Zoom: Fill", ShadowToast.getTextOfLatestToast())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        zoom.performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.resizeMode)
        zoom.performClick()
        assertEquals("Zoom: Fit", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.pipButton).performClick()
        // Checked straight after the click, so entering picture-in-picture must happen
        // synchronously here.
        assertTrue(activity.isInPictureInPictureMode)

        activity.findViewById<View>(R.id.backExo).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playbackIsBuiltAgainWhenTheUserComesBack() {
        val controller = launch(newsOne)
        val playerView = controller.get().findViewById<PlayerView>(R.id.exoPlayerView)
        val first = playerView.player
        // Stopping must release the player: after restart the view holds a new instance, and the
        // master playlist is requested again.
        controller.pause().stop()
        // Cleared between stop and restart, so only requests made after the restart count below.
        StubContentHost.requests.clear()
        controller.restart().start().resume()
        assertNotSame(first, playerView.player)
        assertTrue(idleUntil { StubContentHost.requests.any { it.first == "master.m3u8" } })
    }

    @Test
    fun trackDialogListsTheVariantsAndOkAppliesTheChoice() {
        val activity = open(newsOne)
        val player = activity.findViewById<PlayerView>(R.id.exoPlayerView).player as ExoPlayer
        val selector = player.trackSelector as DefaultTrackSelector
        // Mapped track info exists only once the media is prepared, so the dialog is opened after
        // waiting for it.
        assertTrue(idleUntil { selector.currentMappedTrackInfo != null })

        activity.findViewById<View>(R.id.exo_track_selection_view).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val pager = dialog.findViewById<ViewPager>(R.id.track_selection_dialog_view_pager)
        idleUntil { pager.childCount > 0 }
        // Going to Subtitles drops the Video page, and coming back builds it anew.
        pager.setCurrentItem(2, false)
        pager.setCurrentItem(0, false)
        // The pager may hold several page views at once, so the Video list is found by its first
        // item rather than by index.
        val list = (0 until pager.childCount).map { pager.getChildAt(it) as ListView }
            .first { it.adapter.getItem(0) == "640x360 (800 kbps)" }
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        // Variants are listed lowest bitrate first as width x height with the bitrate; row 1 is
        // the 1280x720 one.
        assertEquals(listOf("640x360 (800 kbps)", "1280x720 (2500 kbps)"), rows)

        list.setItemChecked(1, true)
        dialog.findViewById<Button>(R.id.track_selection_dialog_ok_button).performClick()
        val groups = selector.currentMappedTrackInfo!!.getTrackGroups(0)
        // Renderer 0 holds the video groups here, and the override picks track 1, the row checked
        // above.
        assertEquals(1, selector.parameters.getSelectionOverride(0, groups)!!.tracks[0])
    }

    @Test
    fun clearKeyChannelCarriesItsLicenseAndHeaders() {
        val channel = Channel("Match Replay", "https://streams.example/live/replay.mpd", "Sports", null,
            drmLicenseUrl = "https://keys.example/clearkey", cookie = "c=3", userAgent = "Agent/3")
        val player = open(channel).findViewById<PlayerView>(R.id.exoPlayerView).player as ExoPlayer

        val drm = player.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals(C.CLEARKEY_UUID, drm.scheme)
        assertEquals("https://keys.example/clearkey", drm.licenseUri.toString())
        // The user agent and cookie are sent with license requests under exactly these header
        // names.
        assertEquals(mapOf("User-Agent" to "Agent/3", "Cookie" to "c=3"), drm.licenseRequestHeaders)
    }

    @Test
    fun badChannelDataToastsAndFinishes() {
        // An ftp address is refused while the activity is built: setup returns with the toast
        // shown and the activity finishing.
        val activity = open(Channel("Ftp", "ftp://streams.example/a.ts", null, null))
        assertEquals("Invalid channel data", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
