/*
 * Immutable settings for reaching an AI service; the certificate and flag may be omitted.
 */
package com.rentafen.desktop.background

data class AiEndpoint(
    val baseUrl: String,
    val apiKey: String?,
    val model: String,
    val headers: Map<String, String>,
    val certificatePem: String? = null,
    val removeSensitive: Boolean = false,
)
