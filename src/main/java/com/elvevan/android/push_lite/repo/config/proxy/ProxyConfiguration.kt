/*
 * Narrow configuration view that only looks up a push client by name.
 */
package com.elvevan.android.push_lite.repo.config.proxy

import com.elvevan.android.push_lite.PushClient

internal interface ProxyConfiguration {
    fun getPushClient(pnsName: String): PushClient
}
