/*
 * Moves log lines and journal events to logcat, a local log file and a remote journal through
 * background threads that start when the object is first used. Callers only enqueue: logMessage,
 * logError and addCompressedEvent build entries, enqueue filters them by level into journalQueue,
 * and logMessage also feeds fileLines. One thread encrypts queued entries into JournalStorage.
 * Another periodically reads stored batches back, shifts their timestamps by the NTP offset, sends
 * them and deletes them only after a successful send. A third thread writes fileLines to the log
 * file, and clearFileLog replaces it.
 */
package app.journal

import android.util.Base64
import android.util.Log
import app.api.JournalApi
import app.storage.ComponentInitializer
import liveness.network.DeviceNames
import app.errors.ApiError
import app.serialization.gson
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import com.zenmebex.liveness.sdk.core.internal.CoreInternal.LogLevel
import com.zenmebex.liveness.sdk.logging.JournalEntry
import com.zenmebex.liveness.sdk.security.CryptoModule
import sdk.liveness.session.LivenessSdk
import sdk.liveness.session.ResultListener
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

object JournalLogger {
    val instance: JournalLogger get() = this


    /**
     * Used only inside the file writer thread to stamp each line.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
    /**
     * Holds the running file writer so clearFileLog can interrupt and join it before
     * startFileThread replaces it.
     */
    private var fileWriterThread: Thread? = null
    /**
     * Pairs of tag and thread-prefixed message waiting for the file writer; the queue is
     * unbounded, so put does not make the logging caller wait in practice.
     */
    private val fileLines = LinkedBlockingQueue<Pair<String, String>>()
    /**
     * Entries that passed the level filter in enqueue, drained by the persist thread.
     */
    private val journalQueue = LinkedBlockingQueue<JournalEntry>()

    init {
        startFileThread()

        // Persist thread: each entry is turned into JSON, Base64-encoded, encrypted and
        // Base64-encoded again, then stored under its timestamp; a failure drops only that entry
        // and the loop goes on.
        thread(name = "AcmePersistLoggingQueue") {
            while (true) {
                val entry = journalQueue.take()
                runCatching {
                    val json = gson.toJson(entry)
                    JournalStorage.save(
                        entry.timestamp,
                        Base64.encode(CryptoModule.encrypt(Base64.encode(json.toByteArray(), Base64.DEFAULT)), Base64.DEFAULT).toString(Charsets.UTF_8)
                    )
                }
            }
        }

        // Sender thread: waits two seconds after start, then every 30 seconds drains stored
        // batches until storage reports no more or a send fails.
        thread(name = "AcmeLogSender") {
            Thread.sleep(2000)

            while (true) {
                // Declared inside the outer loop, so the NTP offset is fetched at most once per
                // drain cycle, reused for every batch in it and fetched again next cycle.
                var timelag: Long? = null
                do {
                    // A read failure gives null, which ends this cycle without sending.
                    val logs = runCatching { JournalStorage.readBatch() }.getOrNull()

                    var sendMore = false
                    if (logs != null && logs.entries.isNotEmpty()) {
                        val lag = timelag ?: NtpClient.getNetworkTime()
                        timelag = lag
                        // Reverses the persist thread's layers; a record that fails to decode or
                        // parse is dropped here, but its key is still in logs.keys and is deleted
                        // with the batch on success.
                        val entries = logs.entries.mapNotNull {
                            try {
                                val entry = gson.fromJson(
                                    CryptoModule.decrypt(Base64.decode(it, Base64.DEFAULT))
                                        .let { decrypted -> Base64.decode(decrypted, Base64.DEFAULT) }
                                        .toString(Charsets.UTF_8),
                                    JournalEntry::class.java
                                )
                                // Example: a stored timestamp of 1000 with a lag of 250 is sent as
                                // 1250.
                                entry.copy(timestamp = entry.timestamp + lag)
                            } catch (e: Exception) {
                                null
                            }
                        }

                        // A batch in which every record failed to decode counts as sent, so its
                        // keys are deleted without a network call.
                        val isSendingSuccessful =
                            entries.isEmpty() || sendEntries(entries)

                        if (isSendingSuccessful) {
                            runCatching { JournalStorage.delete(logs.keys) }
                        }

                        // Loops within the cycle only after a successful send with more stored;
                        // after a failure the records stay stored and are read again after the
                        // 30-second pause.
                        sendMore = isSendingSuccessful && logs.hasMore
                    }
                } while (sendMore)

                Thread.sleep(30000)
            }
        }
    }

    /**
     * Turns the callback-based JournalApi.send into a blocking call: the sender thread waits on a
     * one-slot queue until onSuccess or onError puts the outcome, and take has no timeout.
     */
    private fun sendEntries(journalEntries: List<JournalEntry>): Boolean {
        val successChannel = ArrayBlockingQueue<Boolean>(1)
        JournalApi.send(journalEntries, object : ResultListener<Unit> {
            override fun onSuccess(result: Unit) {
                successChannel.put(true)
            }

            override fun onError(error: ApiError) {
                successChannel.put(false)
            }
        })

        return successChannel.take()
    }

    /**
     * Stops the writer before deleting the file, and join waits until its finally block has closed
     * the stream. Lines queued meanwhile stay in fileLines and go to the new file that the
     * restarted thread opens.
     */
    fun clearFileLog() {
        val oldThread = fileWriterThread
        fileWriterThread = null

        oldThread?.let {
            it.interrupt()
            it.join()
        }

        runCatching { ComponentInitializer.getLogFile().delete() }
        startFileThread()
    }

    fun logMessage(tag: String, message: String) {
        // Thread.toString() adds the thread's name, priority and group, so every sink shows which
        // thread logged the message.
        val threadMessage = "[${Thread.currentThread()}] $message"

        if (LivenessSdk.config.logging.allowDefaultLogging) {
            Log.w(tag, threadMessage)
        }

        if (LivenessSdk.config.logging.allowFileLogging) {
            fileLines.put(tag to threadMessage)
        }

        // Lines tagged server stay out of the journal but still reach logcat and the file if those
        // are enabled.
        if (tag != "server") {
            enqueue(
                JournalEntry.Builder(JournalEntry.EventType.LOG)
                    .withContext(
                        JournalEntry.Context(
                            message = threadMessage
                        )
                    )
                    .build()
            )
        }
    }

    /**
     * Zips the Base64 of the raw bytes as one zip entry named after the event, Base64-encodes the
     * archive and enqueues it as the context image; if zipping throws, the event is skipped.
     */
    fun addCompressedEvent(event: JournalEntry.EventType, byteArray: ByteArray) {
        val zippedBytes = runCatching {
            val base64Bytes = Base64.encode(byteArray, Base64.DEFAULT)

            val byteArrayOutputStream = ByteArrayOutputStream()
            ZipOutputStream(BufferedOutputStream(byteArrayOutputStream)).use { zipOut ->
                zipOut.putNextEntry(ZipEntry(event.name))
                BufferedInputStream(ByteArrayInputStream(base64Bytes)).use { input ->
                    input.copyTo(zipOut)
                }
            }

            // Read only after use has closed the zip stream, which writes the archive's end and
            // flushes the BufferedOutputStream; reading inside the block would give a truncated
            // archive.
            byteArrayOutputStream.toByteArray()
        }.getOrNull() ?: return

        val compressedBytes = Base64.encode(
            zippedBytes,
            Base64.DEFAULT
        )

        // The scenario and action session id fields carry DeviceNames.model and DeviceNames.brand
        // here, not session ids.
        enqueue(
            JournalEntry.Builder(event)
                .withScenarioSessionId(DeviceNames.model)
                .withActionSessionId(DeviceNames.brand)
                .withContext(
                    JournalEntry.Context(
                        imageB64 = compressedBytes.toString(Charsets.UTF_8)
                    )
                )
                .build()
        )
    }

    fun logError(
        message: String? = null,
        context: JournalEntry.Context.ErrorContext? = null,
        scenarioSessionId: String? = null,
        actionSessionId: String? = null
    ) {
        // Every parameter is optional and is handed to the builder as given, null included.
        enqueue(
            JournalEntry.Builder(JournalEntry.EventType.ERROR)
                .withScenarioSessionId(scenarioSessionId)
                .withActionSessionId(actionSessionId)
                .withContext(
                    JournalEntry.Context(
                        message = message,
                        errorContext = context
                    )
                )
                .build()
        )
    }

    /**
     * Фильтруем события по уровню логирования
     */
    fun enqueue(entry: JournalEntry) {
        // Maps the event string to a level: LOG becomes DEBUG, ERROR becomes ERROR and every other
        // type becomes INFO.
        val eventLevel = when (entry.event) {
            JournalEntry.EventType.LOG.logName -> LogLevel.DEBUG

            JournalEntry.EventType.ERROR.logName -> LogLevel.ERROR

            else -> LogLevel.INFO
        }

        // A null CoreInternal.logLevel is treated as INFO.
        if ((CoreInternal.logLevel ?: LogLevel.INFO).shouldLog(eventLevel)) {
            // the journal observer is read but not notified
            LivenessSdk.config.logging.journalObserver
            journalQueue.put(entry)
        }
    }

    /**
     * Returns the whole log file as UTF-8 text, or an empty string if it cannot be read.
     */
    fun readFileLog(): String =
        runCatching {
            ComponentInitializer.getLogFile().readBytes().toString(Charsets.UTF_8)
        }.getOrDefault("")

    /**
     * logFile is local to each run, so a restarted thread opens the file again; FileOutputStream
     * without append truncates the file at that first open.
     */
    private fun startFileThread() {
        var logFile: Pair<BufferedWriter, FileDescriptor>? = null

        fileWriterThread = thread(name = "AcmeFileLoggingQueue") {
            try {
                while (true) {
                    val (group, message) = fileLines.take()
                    // The file opens lazily on the first line; if opening fails, that line is lost
                    // and the next line tries again.
                    if (logFile == null) {
                        logFile = runCatching {
                            val file = ComponentInitializer.getLogFile()
                            FileOutputStream(file).let { outputStream ->
                                BufferedWriter(OutputStreamWriter(outputStream)) to outputStream.fd
                            }
                        }.getOrNull()
                    }

                    logFile?.let { (fileWriter, fileDescriptor) ->
                        runCatching {
                            // Each line is flushed and synced before the next take, so readFileLog
                            // sees it and it survives a process crash, at the cost of one disk
                            // sync per line.
                            fileWriter.write("${dateFormat.format(Date())}  $group: $message")
                            fileWriter.newLine()
                            fileWriter.flush()
                            fileDescriptor.sync()
                        }
                    }
                }
            } catch (e: InterruptedException) {
            } finally {
                // The interrupt from clearFileLog ends the blocking take, and the writer is closed
                // here; a close failure is ignored.
                runCatching { logFile?.first?.close() }
            }
        }
    }
}
