/*
 * Bundles one subscriber's near and far QualityTest results with a score, grade, diagnosis and
 * recommendations, and serialises the whole report to a JSONObject, nesting each test through its
 * own toJson.
 */
package com.norrinor.networkquality

import org.json.JSONObject

data class QualityReport(
    val id: Long,
    val subscriber: String,
    val address: String,
    val loginOrIp: String,
    val packageMbps: Int,
    val near: QualityTest,
    val far: QualityTest,
    val score: Int,
    val grade: String,
    val diagnosis: String,
    val recommendations: List<String>,
    val createdAt: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("subscriber", subscriber)
        put("address", address)
        put("loginOrIp", loginOrIp)
        put("packageMbps", packageMbps)
        put("near", near.toJson())
        put("far", far.toJson())
        put("score", score)
        put("grade", grade)
        put("diagnosis", diagnosis)
        // Stored as one newline-joined string rather than a JSON array, so a reader must split on
        // newlines to get the list back.
        put("recommendations", recommendations.joinToString("\n"))
        put("createdAt", createdAt)
    }
}
