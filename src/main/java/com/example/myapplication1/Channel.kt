/*
 * Serializable record of one playlist entry: stream address, grouping, logo, and optional DRM and
 * HTTP request settings.
 */
package com.example.myapplication1

import java.io.Serializable

data class Channel(
    val name: String,
    var url: String,
    val category: String?,
    val logo: String?,
    val drmLicenseType: String? = null,
    val drmLicenseUrl: String? = null,
    val cookie: String? = null,
    val userAgent: String? = null,
    val referer: String? = null
) : Serializable
