package app.storage

import android.content.Context
import android.graphics.Bitmap
import com.zenmebex.liveness.sdk.core.internal.CoreInternal
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The SDK's files: videos, best frames, frame archives and the log, all in one folder of the app's
 * files.
 */
object ComponentInitializer {
    private fun folder(context: Context) = File(context.filesDir, "liveness_sdk").apply { mkdirs() }

    fun initialize(context: Context) {
        folder(context)
    }

    /**
     * The file of the given name in the SDK's folder; the recorder writes to it and the actions
     * read from it.
     */
    fun fileFor(context: Context, name: String): File = File(folder(context), name)

    fun getLogFile(): File = fileFor(CoreInternal.context, "log.txt")

    /**
     * Saves the frame as a JPEG and returns its path.
     */
    fun saveBestFrame(context: Context, bitmap: Bitmap): String {
        val file = fileFor(context, "best_frame_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.absolutePath
    }

    /**
     * Zips the given files and returns the archive's path.
     */
    fun zipFrames(context: Context, paths: List<String>): String {
        val zip = fileFor(context, "frames_${System.currentTimeMillis()}.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            paths.map(::File).forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip.absolutePath
    }
}
