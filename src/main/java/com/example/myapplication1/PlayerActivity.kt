/*
 * Plays one channel, read from the launching intent, full screen in landscape with ExoPlayer and
 * its own control buttons drawn over the video. onCreate checks the channel and then calls
 * initializePlayer, which turns the channel's URL and header fields into a media source and a
 * track selector. Custom buttons are found inside playerView and wired in setupControls. Their
 * shown or hidden state lives in controlsVisible and in a hide runnable posted on playerView. The
 * lifecycle methods release the player in onStop unless picture-in-picture is active, and rebuild
 * it in onStart. The track dialog reads the tracks that trackSelector has mapped and writes the
 * user's picks back as selection overrides.
 */
package com.example.myapplication1

import android.app.Dialog
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.material.tabs.TabLayout

class PlayerActivity : AppCompatActivity() {

    private var player: SimpleExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var trackSelector: DefaultTrackSelector
    private var btnQuality: ImageView? = null
    private var btnFullscreen: ImageView? = null
    private var btnPip: ImageView? = null
    private var btnPlay: ImageView? = null
    private var btnPause: ImageView? = null
    private var btnForward: ImageView? = null
    private var btnRewind: ImageView? = null
    private var titleText: TextView? = null
    private var backBtn: ImageView? = null

    /**
     * Index into the Fit, Fill and Crop cycle; it is always 0, 1 or 2 because each tap takes it
     * modulo 3.
     */
    private var zoomModeIndex = 0
    /**
     * Starts true, so the first showControls call in onCreate skips the reveal block and only arms
     * the hide timer.
     */
    private var controlsVisible = true
    /**
     * Milliseconds of inactivity before hideControlsRunnable hides the buttons; every showControls
     * call restarts this wait.
     */
    private val hideDelayMillis = 5000L
    /**
     * Kept as one instance so removeCallbacks can cancel the exact runnable posted earlier.
     */
    private val hideControlsRunnable = Runnable { hideControls() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // playerView is assigned before the channel check, so releasePlayer can still use it in
        // onStop and onDestroy after an early finish().
        playerView = findViewById(R.id.exoPlayerView)
        btnQuality = playerView.findViewById(R.id.exo_track_selection_view)
        btnFullscreen = playerView.findViewById(R.id.fullscreen)
        btnPlay = playerView.findViewById(R.id.exo_play)
        btnPause = playerView.findViewById(R.id.exo_pause)
        btnForward = playerView.findViewById(R.id.fwd)
        btnRewind = playerView.findViewById(R.id.rew)
        titleText = playerView.findViewById(R.id.titleMoviePlayer)
        backBtn = playerView.findViewById(R.id.backExo)
        btnPip = playerView.findViewById(R.id.pipButton)

        // Anything that is not a Channel, has an empty URL or does not begin with "http" ends the
        // activity before a player is built.
        val channel = intent.getSerializableExtra("CHANNEL") as? Channel
        if (channel == null || channel.url.isEmpty() || !channel.url.startsWith("http")) {
            Toast.makeText(this, "Invalid channel data", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        titleText?.text = channel.name ?: "Video Title"

        // The order matters: setupControls and handleFocusForDevice work on buttons wired to a
        // player that already exists, and on a TV handleFocusForDevice hides the controls, which
        // showControls then brings back with a fresh timer.
        initializePlayer(channel)
        setupControls()
        handleFocusForDevice()
        showControls()
    }

    /**
     * Builds the whole playback chain for the channel and assigns player and trackSelector, which
     * the other methods read afterwards.
     */
    private fun initializePlayer(channel: Channel) {
        val urlParts = channel.url.split("|")
        val actualUrl = urlParts[0].trim()

        // A User-Agent option in the URL overrides the channel's userAgent field. If several are
        // given, the last one wins because the loop keeps assigning.
        var userAgent = channel.userAgent ?: "ExoPlayer"
        val cookieHeader = channel.cookie ?: ""
        val refererHeader = channel.referer ?: ""

        if (urlParts.size > 1) {
            urlParts.drop(1).forEach {
                if (it.startsWith("User-Agent=", ignoreCase = true)) {
                    userAgent = it.substringAfter("User-Agent=").trim()
                }
            }
        }

        // These headers go on every HTTP request the data source makes, including segment and
        // manifest fetches, and redirects may switch between http and https.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(
                mapOf(
                    "User-Agent" to userAgent,
                    "Cookie" to cookieHeader,
                    "Referer" to refererHeader
                )
            )

        // DefaultDataSource hands http(s) URIs to the HTTP factory above and handles other schemes
        // itself.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(actualUrl)

        val drmLicenseUrl = channel.drmLicenseUrl
        // When a license URL is present, the item is set up for ClearKey DRM, and license requests
        // carry the same User-Agent and Cookie as media requests.
        if (drmLicenseUrl != null) {
            mediaItemBuilder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID)
                    .setLicenseUri(drmLicenseUrl)
                    .setLicenseRequestHeaders(
                        mapOf(
                            "User-Agent" to userAgent,
                            "Cookie" to cookieHeader
                        )
                    )
                    .build()
            )
        }

        val mediaItem = mediaItemBuilder.build()

        // The source type is chosen by substring, checked in order: "live.m3u8?token=1" goes to
        // HLS, a URL containing ".mpd" but not ".m3u8" goes to DASH, and anything else is treated
        // as a single progressive file.
        val mediaSource: MediaSource = when {
            actualUrl.contains(".m3u8", ignoreCase = true) -> {
                HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
            }

            actualUrl.contains(".mpd", ignoreCase = true) -> {
                DashMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
            }

            else -> {
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
            }
        }

        // Stored in a field because showTrackDialog reads its mapped track info and sets overrides
        // on it; the dialog therefore depends on this method having run.
        trackSelector = DefaultTrackSelector(this)

        // PREFER mode uses extension decoders ahead of the platform ones whenever such extensions
        // are present in the app.
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        player = SimpleExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .build().also { exoPlayer ->
                exoPlayer.setMediaSource(mediaSource)
                // prepare starts loading at once, and playWhenReady begins playback as soon as
                // enough media is buffered.
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true

                // Playback errors are only logged; nothing on screen reports them.
                exoPlayer.addAnalyticsListener(object : AnalyticsListener {
                    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
                        Log.e("PlayerError", "Playback error: ${error.message}")
                    }
                })
            }

        playerView.player = player
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.useController = true
        // A timeout of 0 stops the built-in controller from hiding itself, so hiding is left to
        // hideControlsRunnable.
        playerView.controllerShowTimeoutMs = 0
    }

    private fun setupControls() {
        btnQuality?.setOnClickListener { showTrackDialog() }
        // Play and pause swap visibility with each other, so only one of the two is shown at a
        // time.
        btnPlay?.setOnClickListener {
            player?.play()
            btnPlay?.visibility = View.GONE
            btnPause?.visibility = View.VISIBLE
        }
        btnPause?.setOnClickListener {
            player?.pause()
            btnPause?.visibility = View.GONE
            btnPlay?.visibility = View.VISIBLE
        }
        btnForward?.setOnClickListener {
            player?.apply {
                // Jumps 10 seconds ahead, capped at the duration once it is known.
                val newPos = currentPosition + 10000
                seekTo(if (duration == C.TIME_UNSET) newPos else newPos.coerceAtMost(duration))
            }
        }
        btnRewind?.setOnClickListener {
            player?.apply {
                // Clamped at zero: from 4000 ms, the target of -6000 becomes 0.
                val newPos = currentPosition - 10000
                seekTo(newPos.coerceAtLeast(0))
            }
        }
        btnFullscreen?.setOnClickListener {
            // Each tap moves one step: 0 to 1 (Fill), 1 to 2 (Crop), 2 back to 0 (Fit). The first
            // tap after launch therefore gives Fill.
            zoomModeIndex = (zoomModeIndex + 1) % 3
            val zoomModes = arrayOf("Fit", "Fill", "Crop")
            val resizeMode = when (zoomModeIndex) {
                0 -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
            playerView.resizeMode = resizeMode
            Toast.makeText(this, "Zoom: ${zoomModes[zoomModeIndex]}", Toast.LENGTH_SHORT).show()
        }
        btnPip?.setOnClickListener { enterPipMode() }
        backBtn?.setOnClickListener { finish() }
    }

    /**
     * Shows the controller and the buttons if they are hidden, then in every case pushes the
     * auto-hide back to hideDelayMillis from now.
     */
    private fun showControls() {
        if (!controlsVisible) {
            playerView.showController()
            listOfNotNull(
                btnPlay, btnPause, btnForward, btnRewind,
                btnQuality, btnFullscreen, btnPip, backBtn
            ).forEach { button ->
                button.visibility = View.VISIBLE
                // Alpha is animated back to 1 because hideControls leaves it at 0.
                button.animate().alpha(1f).setDuration(200).start()
            }
            // Play and pause stay swapped as the click handlers leave them.
            btnPlay?.visibility = if (player?.playWhenReady == true) View.GONE else View.VISIBLE
            btnPause?.visibility = if (player?.playWhenReady == true) View.VISIBLE else View.GONE
            controlsVisible = true
        }
        playerView.apply {
            // Removing before posting keeps a single pending hide, so rapid interactions do not
            // hide the controls early.
            removeCallbacks(hideControlsRunnable)
            postDelayed(hideControlsRunnable, hideDelayMillis)
        }
    }

    /**
     * Does nothing when the controls are already hidden. Buttons fade out over 300 ms and are set
     * to GONE only when the fade ends.
     */
    private fun hideControls() {
        if (controlsVisible) {
            playerView.hideController()
            listOfNotNull(
                btnPlay, btnPause, btnForward, btnRewind,
                btnQuality, btnFullscreen, btnPip, backBtn
            ).forEach { button ->
                button.animate().alpha(0f).setDuration(300).withEndAction {
                    button.visibility = View.GONE
                }.start()
            }
            controlsVisible = false
        }
    }

    /**
     * On a TV, every key press shows the controls and restarts the timer. The event is still
     * passed on, so the keys keep their normal effect.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isTelevision(this) && event.action == KeyEvent.ACTION_DOWN) {
            showControls()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Called for every touch, key or trackball event sent to the activity, so any interaction
     * reveals the controls and delays hiding.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        showControls()
    }

    /**
     * Picture-in-picture exists only from API 26, so older devices ignore the button. The window's
     * aspect ratio copies the player view's current pixel size, for example 1920x1080 gives 16:9.
     */
    private fun enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val aspectRatio = Rational(playerView.width, playerView.height)
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .build()
            enterPictureInPictureMode(params)
        }
    }

    /**
     * Leaving with Home while video is actually playing moves the activity into picture-in-picture
     * instead of just stopping it.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (player?.isPlaying == true) {
                enterPipMode()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The player released and the flag cleared in onStop are restored when the activity
        // comes back.
        if (player == null) (intent.getSerializableExtra("CHANNEL") as? Channel)?.let { initializePlayer(it) }
        // The keep-screen-on flag is cleared in onStop, so it has to be set again here.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * In picture-in-picture the activity is still visible, so the player is kept and playback
     * continues in the small window.
     */
    override fun onStop() {
        super.onStop()
        if (!isInPictureInPictureMode) {
            releasePlayer()
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        // releasePlayer can run twice, after onStop and here, because it sets player to null after
        // releasing it.
        releasePlayer()
    }

    /**
     * Cancels any pending hide, frees the player's decoders and network resources, and clears the
     * field so onStart knows to build a new player.
     */
    private fun releasePlayer() {
        playerView.removeCallbacks(hideControlsRunnable)
        player?.release()
        player = null
    }

    /**
     * On a TV, the buttons and the player view become focusable so the remote can move between
     * them, and the controls start hidden. On other devices the buttons are made non-focusable, so
     * touch is their only input.
     */
    private fun handleFocusForDevice() {
        val focusableButtons = listOfNotNull(
            btnPlay, btnPause, btnForward, btnRewind,
            btnQuality, btnFullscreen, btnPip, backBtn
        )
        if (isTelevision(this)) {
            focusableButtons.forEach { button ->
                button.isFocusable = true
                button.isFocusableInTouchMode = true
            }
            playerView.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                // Gives the player view focus so the first remote key press lands inside the
                // player.
                requestFocus()
            }
            hideControls()
        } else {
            focusableButtons.forEach { button ->
                button.isFocusable = false
                button.isFocusableInTouchMode = false
            }
        }
    }

    /**
     * True only when the system reports television UI mode; dispatchKeyEvent and
     * handleFocusForDevice use it to choose remote-specific behaviour.
     */
    private fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Returns silently until the selector has mapped tracks, which happens once the media's tracks
     * are known. Otherwise it opens a three-tab dialog for video, audio and subtitles and applies
     * the checked rows when OK is pressed.
     */
    private fun showTrackDialog() {
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.track_selection_dialog)

        val viewPager = dialog.findViewById<ViewPager>(R.id.track_selection_dialog_view_pager)
        val tabLayout = dialog.findViewById<TabLayout>(R.id.track_selection_dialog_tab_layout)
        val btnCancel = dialog.findViewById<Button>(R.id.track_selection_dialog_cancel_button)
        val btnOk = dialog.findViewById<Button>(R.id.track_selection_dialog_ok_button)

        val adapter = object : PagerAdapter() {
            // Page order here must match the titles in getPageTitle and the count of 3 in
            // getCount.
            private val trackTypes = listOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)
            // trackMapping[page][row] holds (renderer, group, track) for the row at the same
            // position in that page's list; a page built again replaces its own slot.
            private val trackMapping = MutableList<List<Triple<Int, Int, Int>>>(trackTypes.size) { emptyList() }
            // Holds each page's ListView so the OK handler can read its checked row. A slot stays
            // null for a page the pager never built, and the handler skips it.
            private val listViews = arrayOfNulls<ListView>(trackTypes.size)

            fun getListViewAt(position: Int): ListView? {
                return listViews.getOrNull(position)
            }

            fun getTrackMapping(): List<List<Triple<Int, Int, Int>>> {
                return trackMapping
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val listView = ListView(this@PlayerActivity)
                listViews[position] = listView
                val listType = trackTypes[position]
                // Only renderers of this page's type contribute rows, so an audio page lists
                // tracks from every audio renderer, one after another.
                val rendererIndices = (0 until mappedTrackInfo.rendererCount)
                    .filter { mappedTrackInfo.getRendererType(it) == listType }

                val tracks = ArrayList<String>()
                val mapping = ArrayList<Triple<Int, Int, Int>>()
                for (rendererIndex in rendererIndices) {
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val group = trackGroups[groupIndex]
                        for (trackIndex in 0 until group.length) {
                            val format = group.getFormat(trackIndex)
                            val trackName = when (listType) {
                                // Video rows show size and bitrate, for example 1280x720 at
                                // 2500000 bps reads "1280x720 (2500 kbps)". Audio and text rows
                                // fall back to a generic label when the format has no language.
                                C.TRACK_TYPE_VIDEO -> "${format.width}x${format.height} (${format.bitrate / 1000} kbps)"
                                C.TRACK_TYPE_AUDIO -> format.language ?: "Audio"
                                C.TRACK_TYPE_TEXT -> format.language ?: "Subtitle"
                                else -> "Track $trackIndex"
                            }
                            tracks.add(trackName)
                            mapping.add(Triple(rendererIndex, groupIndex, trackIndex))
                        }
                    }
                }

                // Add a fallback for empty track lists
                if (tracks.isEmpty()) {
                    tracks.add("No tracks available")
                }

                // The mapping never includes the placeholder row, so an empty page has zero
                // mapping entries but one list row.
                trackMapping[position] = mapping
                listView.adapter = ArrayAdapter(
                    this@PlayerActivity,
                    android.R.layout.simple_list_item_single_choice,
                    tracks
                )
                listView.choiceMode = ListView.CHOICE_MODE_SINGLE
                container.addView(listView)
                return listView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Only removes the view; the listViews slot keeps the old ListView until
                // instantiateItem builds a new one for that position.
                container.removeView(obj as View)
            }

            override fun getCount(): Int = 3
            override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
            override fun getPageTitle(position: Int): CharSequence? =
                listOf("Video", "Audio", "Subtitles")[position]
        }

        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnOk.setOnClickListener {
            for (pageIndex in 0 until adapter.count) { // Iterate over all pages
                // Use adapter to safely access ListView for each page
                val listView = adapter.getListViewAt(pageIndex) ?: continue
                val selectedPosition = listView.checkedItemPosition
                // The "No tracks available" placeholder has no mapping entry
                if (selectedPosition != ListView.INVALID_POSITION && selectedPosition < adapter.getTrackMapping()[pageIndex].size) {
                    val (rendererIndex, groupIndex, trackIndex) = adapter.getTrackMapping()[pageIndex][selectedPosition]

                    // buildUponParameters starts from the current parameters, so an override set
                    // for an earlier page in this loop is kept when a later page adds its own.
                    val parametersBuilder = trackSelector.buildUponParameters()

                    // Clear all selection overrides for the target renderer
                    parametersBuilder.clearSelectionOverrides(rendererIndex)

                    // Set the new override
                    parametersBuilder.setSelectionOverride(
                        rendererIndex,
                        mappedTrackInfo.getTrackGroups(rendererIndex),
                        DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)
                    )
                    // Setting parameters makes the selector choose tracks again, and the forced
                    // track takes effect during playback.
                    trackSelector.setParameters(parametersBuilder.build())
                }
            }
            dialog.dismiss()
        }

        // The dialog is built again on every tap, so its lists always show the tracks known at
        // that moment.
        dialog.show()
    }
}
