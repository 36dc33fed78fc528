package app.api

import app.errors.ApiError
import com.zenmebex.liveness.sdk.logging.JournalEntry
import sdk.liveness.session.LivenessSdk
import sdk.liveness.session.ResultListener

/**
 * Sends journal entries to the SDK's server; the listener is called back exactly once.
 */
internal object JournalApi {
    fun send(entries: List<JournalEntry>, listener: ResultListener<Unit>) {
        try {
            LivenessSdk.zenmeBexService.uploadEvents(entries, listener)
        } catch (e: Exception) {
            listener.onError(ApiError(cause = e))
        }
    }
}
