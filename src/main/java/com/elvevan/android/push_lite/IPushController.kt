/*
 * Declares the public surface of the push client: device identity and address, an optional
 * location source, initialization, synchronous and callback-based message sending, read and
 * refresh notifications, a log prefix and a counter reset.
 */
package com.elvevan.android.push_lite

import com.elvevan.android.push_lite.exception.PushServerErrorException
import com.elvevan.android.push_lite.repo.location.LocationProvider
import com.elvevan.android.push_lite.repo.push.remote.api.InMessageSend

public interface IPushController {

  public var deviceUid: String

  public val deviceAddress: String?

  public val version: String

  public var locationProvider: LocationProvider?

  public fun init()

  public fun notifyMessageUpdateNeeded()

  /**
   * Returns the server response directly or throws; sendMessageAsync delivers the same outcomes
   * through its callback.
   */
  @Throws(PushServerErrorException::class)
  public fun sendMessage(content: String, isSystem: Boolean): InMessageSend.Response

  public fun sendMessageAsync(
    content: String,
    isSystem: Boolean,
    callback: RequestCallback<InMessageSend.Response, PushServerErrorException>
  )

  public fun setLogPrefix(logPrefix: String)

  public fun notifyMessageRead(messageId: String)

  @Throws(PushServerErrorException::class)
  public fun resetCounterSync()
}
