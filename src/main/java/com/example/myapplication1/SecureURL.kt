/*
 * Returns two fixed links stored as Base64 text, decoding the constant on every call and building
 * the String with the platform default charset.
 */
package com.example.myapplication1

import android.util.Base64

object SecureURL {

    private const val MAIN_URL_ENC =
        "aHR0cHM6Ly9nZXRhcGtzLnBhZ2VzLmRldi9CaWxsYTIuanNvbg=="

    private const val TELEGRAM_URL_ENC =
        "aHR0cHM6Ly90Lm1lL0JJTExBX1RW"

    fun getMainUrl(): String {
        return String(Base64.decode(MAIN_URL_ENC, Base64.DEFAULT))
    }

    fun getTelegramUrl(): String {
        return String(Base64.decode(TELEGRAM_URL_ENC, Base64.DEFAULT))
    }
}
