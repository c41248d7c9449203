/*
 * Ping statistics; by default a result with no data counts as full loss.
 */
package com.norrinor.networkquality

data class PingResult(
    val averageMs: Double = 0.0,
    val jitterMs: Double = 0.0,
    val lossPercent: Double = 100.0
)
