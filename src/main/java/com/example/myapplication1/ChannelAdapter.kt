/*
 * Binds Channel rows in a RecyclerView, sending a row tap to onItemClick and a star tap to
 * onFavoriteClick. updateChannels swaps the whole list, and every bind starts its own logo thread,
 * with the ImageView's tag holding the address that row wants now.
 */
package com.example.myapplication1

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL

class ChannelAdapter(
    private var channels: List<Channel>,
    private val onItemClick: (Channel) -> Unit,
    private val onFavoriteClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.channelName)
        val logo: ImageView = view.findViewById(R.id.channelLogo)
        val favorite: ImageView = view.findViewById(R.id.favoriteButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false))

    override fun getItemCount(): Int = channels.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        holder.name.text = channel.name
        // The placeholder and tag are reset on every bind, so a recycled row never shows the
        // previous channel's bitmap meanwhile, and a blank or null logo keeps the placeholder.
        holder.logo.setImageResource(android.R.drawable.ic_menu_gallery)
        holder.logo.tag = channel.logo
        if (!channel.logo.isNullOrBlank()) loadLogo(holder.logo, channel.logo)
        holder.itemView.setOnClickListener { onItemClick(channel) }
        holder.favorite.setOnClickListener { onFavoriteClick(channel) }
    }

    fun updateChannels(newChannels: List<Channel>) {
        channels = newChannels
        // Rebinds every row, which also starts a new logo download for each bound row that has a
        // logo.
        notifyDataSetChanged()
    }

    private fun loadLogo(view: ImageView, address: String) {
        // Read off the main thread; a recycled row that now shows another channel keeps its own logo.
        Thread {
            val bitmap = try {
                URL(address).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            view.post { if (bitmap != null && view.tag == address) view.setImageBitmap(bitmap) }
        }.start()
    }
}
