/*
 * Serializable saved favorite that remembers which playlist address its stream must be reloaded
 * from.
 */
package com.example.myapplication1

import java.io.Serializable

data class FavoriteChannel(
    val name: String,
    val category: String?,
    val playlistName: String?,
    val playlistUrl: String,
    val logo: String?
) : Serializable
