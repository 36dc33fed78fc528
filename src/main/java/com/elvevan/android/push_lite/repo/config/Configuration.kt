package com.elvevan.android.push_lite.repo.config

import com.elvevan.android.push_lite.PushClient

/**
 * The SDK's settings: its push clients, the server it talks to and how broadcasts are named.
 */
interface Configuration {
    /** The push server's base URL, such as http://127.0.0.1:8095. */
    val serverUrl: String

    /** The app's id at the push server, when the app gives one. */
    val appId: AppId?

    /** The start of the SDK's broadcast actions. */
    val permissionsPrefix: String

    /** The server whose messages carry no server code. */
    val primaryServerId: String

    /** Whether message sync sends the device location. */
    val isEnableMessagesEnrichment: Boolean

    /** The push clients by name ("gcm", "hcm"). */
    fun getPushClients(): Map<String, PushClient>

    fun getPushClient(pnsName: String): PushClient

    /** The server id for a push's "ps" code; the primary server when it has none. */
    fun getServerId(serverCode: String?): String
}
