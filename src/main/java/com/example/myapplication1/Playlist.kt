package com.example.myapplication1

/**
 * One entry of the playlist list that MainActivity reads from SecureURL.getMainUrl().
 */
data class Playlist(
    val name: String,
    val m3uLink: String
)
