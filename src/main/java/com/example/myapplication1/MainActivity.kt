/*
 * Main screen: wires the Favorites and Telegram buttons, then fetches a JSON list of playlists on
 * a worker thread and shows their names in a ListView. A tapped name starts PlaylistActivity with
 * that playlist's m3uLink and playlistName extras. Network and parse errors take one path, which
 * prints the trace and shows a short toast on the UI thread.
 */
package com.example.myapplication1

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.evnolia.anime
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URL

class MainActivity : AppCompatActivity() {

    private lateinit var playlistList: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        anime.showProfile(this)

        playlistList = findViewById(R.id.playlistList)
        findViewById<Button>(R.id.btnFavorites).setOnClickListener {
            startActivity(Intent(this, FavoritesActivity::class.java))
        }
        findViewById<Button>(R.id.btnTelegram).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SecureURL.getTelegramUrl())))
        }

        loadPlaylists()
    }

    private fun loadPlaylists() {
        Thread {
            try {
                val content = URL(SecureURL.getMainUrl()).readText()
                val type = object : TypeToken<List<Playlist>>() {}.type
                // The TypeToken keeps the element type, so Gson builds Playlist objects from a
                // JSON array; malformed JSON throws into the catch below.
                val playlists: List<Playlist> = Gson().fromJson(content, type)

                runOnUiThread {
                    playlistList.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        playlists.map { it.name }
                    )
                    // The listener closes over this same playlists list, and the adapter shows its
                    // names in the same order, so a position indexes it directly.
                    playlistList.setOnItemClickListener { _, _, position, _ ->
                        val intent = Intent(this, PlaylistActivity::class.java)
                        intent.putExtra("m3uLink", playlists[position].m3uLink)
                        intent.putExtra("playlistName", playlists[position].name)
                        startActivity(intent)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { Toast.makeText(this, "Failed to load playlists", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }
}
