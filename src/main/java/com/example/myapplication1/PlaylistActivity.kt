/*
 * Shows the channels of one M3U playlist in a three-column grid, with a horizontal category strip
 * and a search box, and saves chosen channels as favorites. onCreate reads the playlist link and
 * name from the intent extras. loadChannelsFromUrl then downloads and parses the text on a
 * background thread and builds the adapters on the UI thread. allChannels is the unfiltered list
 * that both search and category filtering read from, and channelAdapter exists only after a
 * successful load. Favorites are kept as one JSON list in shared preferences.
 */
package com.example.myapplication1

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URL

class PlaylistActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var categoryRecyclerView: RecyclerView
    private lateinit var searchBar: EditText
    private lateinit var channelAdapter: ChannelAdapter
    /**
     * Full parsed playlist; each filter starts from it, so a category choice and a search replace
     * each other rather than narrowing further.
     */
    private var allChannels: List<Channel> = listOf()
    private var categories: List<String> = listOf()

    private var playlistUrl: String? = null
    private var playlistName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist)

        recyclerView = findViewById(R.id.recyclerViewChannels)
        categoryRecyclerView = findViewById(R.id.categoryRecyclerView)
        searchBar = findViewById(R.id.searchBar)

        recyclerView.layoutManager = GridLayoutManager(this, 3)
        categoryRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        playlistUrl = intent.getStringExtra("m3uLink")
        playlistName = intent.getStringExtra("playlistName")

        // With a missing or empty link only a toast appears and no adapters are set, so both lists
        // stay empty.
        if (!playlistUrl.isNullOrEmpty()) {
            loadChannelsFromUrl(playlistUrl!!)
        } else {
            Toast.makeText(this, "Playlist URL not found!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadChannelsFromUrl(url: String) {
        Thread {
            try {
                // The network read runs off the main thread; a failure here or in parsing goes to
                // the catch below.
                val content = URL(url).readText()
                allChannels = M3UParser.parse(content)
                // Channels without a category add no entry, and distinct keeps categories in
                // first-seen order.
                categories = allChannels.mapNotNull { it.category }.distinct()

                // Views may only be touched on the UI thread, so the adapters and the search
                // listener are installed here.
                runOnUiThread {
                    categoryRecyclerView.adapter = CategoryAdapter(categories) { category ->
                        filterByCategory(category)
                    }

                    channelAdapter = ChannelAdapter(
                        allChannels,
                        onItemClick = { channel ->
                            val intent = Intent(this, PlayerActivity::class.java)
                            intent.putExtra("CHANNEL", channel)
                            startActivity(intent)
                        },
                        onFavoriteClick = { channel ->
                            addToFavorites(channel)
                        }
                    )
                    recyclerView.adapter = channelAdapter

                    searchBar.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {}
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Matching is a case-insensitive substring test on name or category,
                            // so an empty query matches every channel and restores the full list.
                            val query = s.toString().lowercase()
                            val filtered = allChannels.filter {
                                it.name.lowercase().contains(query) || (it.category?.lowercase()?.contains(query) ?: false)
                            }
                            channelAdapter.updateChannels(filtered)
                        }
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this, "Failed to load channels", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun filterByCategory(category: String) {
        // Exact, case-sensitive match against the strip's label.
        val filtered = allChannels.filter { it.category == category }
        channelAdapter.updateChannels(filtered)
    }

    private fun addToFavorites(channel: Channel) {
        if (playlistUrl.isNullOrEmpty()) return
        val sharedPref = getSharedPreferences("favorites_pref", MODE_PRIVATE)
        val gson = Gson()
        val json = sharedPref.getString("favorites_list", null)
        val type = object : TypeToken<MutableList<FavoriteChannel>>() {}.type
        // With nothing saved yet an empty list is started; the TypeToken lets Gson rebuild
        // FavoriteChannel objects rather than generic maps.
        val favorites: MutableList<FavoriteChannel> = if (json != null) {
            gson.fromJson(json, type)
        } else {
            arrayListOf()
        }

        // Already added check
        val alreadyExists = favorites.any {
            // Duplicates need both name and playlist URL to match, so a channel of the same name
            // from another playlist is still added.
            it.name == channel.name && it.playlistUrl == playlistUrl
        }

        if (!alreadyExists) {
            favorites.add(
                FavoriteChannel(
                    name = channel.name,
                    category = channel.category,
                    playlistName = playlistName,
                    playlistUrl = playlistUrl!!,
                    logo = channel.logo
                )
            )

            // The whole list is serialized again and written back asynchronously by apply.
            sharedPref.edit().putString("favorites_list", gson.toJson(favorites)).apply()
            Toast.makeText(this, "${channel.name} added to favorites", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "${channel.name} is already in favorites", Toast.LENGTH_SHORT).show()
        }
    }
}
