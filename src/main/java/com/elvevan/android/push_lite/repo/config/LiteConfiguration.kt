/*
 * Serves the SDK's settings from the app's manifest meta-data and a fixed table of two push
 * clients. The meta-data is fetched again on each property read. So serverUrl, appId and the
 * enrichment flag reflect the manifest at call time, not at construction.
 */
package com.elvevan.android.push_lite.repo.config

import android.content.Context
import com.elvevan.android.push_lite.PushClient
import com.elvevan.android.push_lite.ServicePushClient
import com.elvevan.android.push_lite.fcm.FcmPushService
import com.elvevan.android.push_lite.huawei.HcmPushService
import com.elvevan.android.push_lite.utils.CommonUtils
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException

/**
 * Reads the app's manifest meta-data: com.pushserver.android.serverUrl (the push server),
 * com.pushserver.android.appId (JSON, see parseAppIdString) and
 * com.pushserver.android.messagesEnrichment.
 */
internal class LiteConfiguration(private val context: Context) : Configuration {

    /**
     * Built once per instance; getPushClients and getPushClient hand out these same client
     * objects.
     */
    private val pushClients: Map<String, PushClient> = mapOf(
        FcmPushService.PNS_NAME to ServicePushClient(FcmPushService.PNS_NAME) {
            // Tasks.await blocks until Firebase returns the token, and it throws if called on the
            // main thread.
            Tasks.await(FirebaseMessaging.getInstance().token)
        },
        HcmPushService.PNS_NAME to ServicePushClient(HcmPushService.PNS_NAME) {
            // The HMS client never yields a token here; asking it always throws IOException.
            throw IOException("HMS hands its token to HcmPushService.onNewToken only")
        }
    )

    private val metaData get() = CommonUtils.getMetaData(context)

    /**
     * A missing server URL throws IllegalStateException on every read.
     */
    override val serverUrl: String
        get() = metaData.getString("com.pushserver.android.serverUrl")
            ?: throw IllegalStateException("No com.pushserver.android.serverUrl meta-data")

    override val appId: AppId?
        get() = metaData.getString("com.pushserver.android.appId")?.let { parseAppIdString(it) }

    override val permissionsPrefix: String
        get() = context.packageName

    override val primaryServerId: String = "primary"

    override val isEnableMessagesEnrichment: Boolean
        get() = metaData.getBoolean("com.pushserver.android.messagesEnrichment", false)

    override fun getPushClients(): Map<String, PushClient> = pushClients

    /**
     * An unknown name throws NoSuchElementException from getValue.
     */
    override fun getPushClient(pnsName: String): PushClient = pushClients.getValue(pnsName)

    /**
     * Both null and "" map to "primary"; any other code, such as "b", is used as the server id
     * unchanged.
     */
    override fun getServerId(serverCode: String?): String =
        if (serverCode.isNullOrEmpty()) primaryServerId else serverCode
}
