package com.rentafen.desktop.background

/** Adresse et jeton d'accès au service. */
data class ServiceAccess(val baseUrl: String, val token: String)
