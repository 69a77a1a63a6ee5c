/*
 * Shows saved favorites in a three-column grid, and plays or removes them. Favorites are read as a
 * Gson-encoded list from the favorites_list key of the favorites_pref SharedPreferences and turned
 * into Channel items with an empty url. A tap downloads the favorite's playlist on a background
 * thread, parses it with M3UParser and starts PlayerActivity with the fresh match. The in-memory
 * favorites list feeds the adapter, the empty view and every save, so it must be changed before
 * those are refreshed.
 */
package com.example.myapplication1

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URL

class FavoritesActivity : AppCompatActivity() {

    private lateinit var adapter: ChannelAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays empty when nothing has been saved yet; loadFavorites replaces it with the decoded list
     * and removeFromFavorites edits it in place.
     */
    private var favorites: MutableList<FavoriteChannel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        recyclerView = findViewById(R.id.recyclerViewFavorites)
        recyclerView.layoutManager = GridLayoutManager(this, 3)

        // Must run after recyclerView and its layout manager are set, since it assigns the adapter
        // and toggles recyclerView's visibility.
        loadFavorites()
    }

    private fun loadFavorites() {
        // Load from SharedPreferences
        val sharedPref = getSharedPreferences("favorites_pref", MODE_PRIVATE)
        val json = sharedPref.getString("favorites_list", null)

        if (json != null) {
            val gson = Gson()
            val type = object : TypeToken<MutableList<FavoriteChannel>>() {}.type
            // The TypeToken keeps the generic element type, so Gson builds FavoriteChannel objects
            // rather than untyped maps.
            favorites = gson.fromJson(json, type)
        }

        // Map FavoriteChannel → Channel for adapter
        val channels = favorites.map { fav ->
            Channel(
                name = fav.name,
                url = "", // will fetch dynamically
                category = fav.category,
                logo = fav.logo
            )
        }.toMutableList()

        adapter = ChannelAdapter(
            channels,
            { channel ->
                // Find favorite matching this channel name
                val fav = favorites.firstOrNull { it.name == channel.name }
                // Lookup is by exact name and takes the first hit, so favorites sharing a name
                // from different playlists all resolve to the first one's playlist.
                fav?.let {
                    // The playlist is reloaded on every tap, so the url played is whatever the
                    // playlist lists under that name now.
                    fetchLatestChannelUrl(it.name, it.playlistUrl) { updatedChannel ->
                        if (updatedChannel != null) {
                            val intent = Intent(this, PlayerActivity::class.java)
                            intent.putExtra("CHANNEL", updatedChannel)
                            startActivity(intent)
                        } else {
                            Toast.makeText(this, "Channel not available now", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
            { channel -> showRemoveDialog(channel) } // remove
        )

        recyclerView.adapter = adapter
        toggleEmptyView()
    }

    private fun fetchLatestChannelUrl(
        channelName: String,
        playlistUrl: String,
        callback: (Channel?) -> Unit
    ) {
        // Network reads cannot run on the main thread, so the download and parse happen on a plain
        // thread; the callback gets null both when reading or parsing throws and when no name
        // matches.
        Thread {
            try {
                val url = URL(playlistUrl)
                val content = url.readText()
                val allChannels = M3UParser.parse(content)
                // Find the channel with the matching name
                val currentChannel = allChannels.firstOrNull { it.name.trim().equals(channelName.trim(), ignoreCase = true) }
                // The name test ignores case and outer spaces, so "News One " matches "news one";
                // the callback is posted to the UI thread because it shows a Toast or starts an
                // activity.
                runOnUiThread { callback(currentChannel) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { callback(null) }
            }
        }.start()
    }

    /**
     * Show confirmation dialog before removing from favorites
     */
    fun showRemoveDialog(channel: Channel) {
        AlertDialog.Builder(this)
            .setTitle("Remove from Favorites")
            .setMessage("Do you want to remove ${channel.name} from your favorites?")
            .setPositiveButton("Yes") { dialog, _ ->
                removeFromFavorites(channel)
                dialog.dismiss()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Remove channel from favorites and refresh list
     */
    private fun removeFromFavorites(channel: Channel) {
        // remove from local list
        favorites.removeAll { it.name == channel.name }

        // save back to SharedPreferences
        val sharedPref = getSharedPreferences("favorites_pref", MODE_PRIVATE)
        val gson = Gson()
        // Writes the whole remaining list back over the same key as JSON, in the shape
        // loadFavorites decodes; apply() saves asynchronously.
        sharedPref.edit().putString("favorites_list", gson.toJson(favorites)).apply()

        // refresh adapter
        val channels = favorites.map { fav ->
            Channel(
                name = fav.name,
                url = "",
                category = fav.category,
                logo = fav.logo
            )
        }.toMutableList()

        // Items are rebuilt with empty urls as in loadFavorites, so taps still go through the
        // playlist refetch.
        adapter.updateChannels(channels)

        Toast.makeText(this, "${channel.name} removed from favorites", Toast.LENGTH_SHORT).show()

        toggleEmptyView()
    }

    /**
     * Show empty message if no favorites left
     */
    private fun toggleEmptyView() {
        // Visibility follows favorites, not the adapter, so it is right only after favorites has
        // been updated.
        val emptyView: TextView = findViewById(R.id.emptyFavorites)
        if (favorites.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
