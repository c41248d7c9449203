/*
 * Keeps the network test's targets in one private shared-preferences file. load builds a
 * NetworkSettings from the stored strings and fills defaults for any key never saved. save writes
 * all six fields plus a configured flag, which isConfigured reads.
 */
package com.norrinor.networkquality

import android.content.Context

data class NetworkSettings(
    val organizationName: String,
    val internalTarget: String,
    val publicTarget: String,
    val dnsHost: String,
    val downloadUrl: String,
    val uploadUrl: String
) {
    companion object {
        private const val PREFS = "bull_network_quality_settings"

        /**
         * The organization and the internal target default to empty. The public ping target, the
         * DNS host and both speed-test URLs have fixed public defaults, so a test can run before
         * any save.
         */
        fun load(context: Context): NetworkSettings {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return NetworkSettings(
                p.getString("organization", "").orEmpty(),
                p.getString("internal_target", "").orEmpty(),
                p.getString("public_target", "1.1.1.1") ?: "1.1.1.1",
                p.getString("dns_host", "www.google.com") ?: "www.google.com",
                p.getString("download_url", "https://speed.cloudflare.com/__down?bytes=10000000").orEmpty(),
                p.getString("upload_url", "https://speed.cloudflare.com/__up").orEmpty()
            )
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so a load right after save already sees the new values.
         */
        fun save(context: Context, value: NetworkSettings) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("organization", value.organizationName)
                .putString("internal_target", value.internalTarget)
                .putString("public_target", value.publicTarget)
                .putString("dns_host", value.dnsHost)
                .putString("download_url", value.downloadUrl)
                .putString("upload_url", value.uploadUrl)
                .putBoolean("configured", true)
                .apply()
        }

        /**
         * This stays false until save has run once; load never reads this flag.
         */
        fun isConfigured(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("configured", false)
    }
}
