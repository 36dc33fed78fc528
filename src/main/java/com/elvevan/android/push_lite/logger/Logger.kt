/*
 * Sends messages to Android's Log, but only while isLoggable is true. Every public d/e/i/v/w/wtf
 * overload passes its priority, optional throwable, message and format args to prepareLog.
 * prepareLog builds the text, finds the first stack frame outside Logger and turns it into a tag
 * with createStackElementTag. It then hands the result to log, which adds TAG_PREFIX and splits
 * long text into chunks that fit in Log's limit.
 */
package com.elvevan.android.push_lite.logger

import android.os.Build
import android.util.Log

import java.util.NoSuchElementException
import java.util.regex.Pattern

import kotlin.math.min

object Logger {
  const val META_LOGS = "com.pushserver.android.logs"
  /**
   * Size limit for one Log call; log splits text so no chunk, including the prefix, goes past it.
   */
  private const val MAX_LOG_LENGTH = 4000
  /**
   * Tags longer than this are cut only below API 24 (N), since newer releases accept longer tags.
   */
  private const val MAX_TAG_LENGTH = 23
  /**
   * Master switch checked first in prepareLog; while it is false, every call returns without
   * building any text.
   */
  @JvmStatic
  var isLoggable: Boolean = false
  /**
   * Matches trailing anonymous-class suffixes, so "Main$1$2" becomes "Main".
   */
  private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+\$")
  /**
   * Frames whose class is Logger are skipped when looking for the caller, so the tag names the
   * code that called Logger.
   */
  private val fqcnIgnore = listOf(Logger::class.java.name)
  @JvmStatic
  var TAG_PREFIX: String = "EDNA_PUSH_LIB"

  /**
   * Keeps only the simple class name of the frame, so "com.a.Main$1" gives the tag "Main".
   */
  private fun createStackElementTag(element: StackTraceElement): String {
    var tag = element.className
    tag = tag.substring(tag.lastIndexOf('.') + 1)
    val m = ANONYMOUS_CLASS.matcher(tag)
    if (m.find()) {
      tag = m.replaceAll("")
    }

    return if (tag.length <= MAX_TAG_LENGTH || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      tag
    } else {
      tag.substring(0, MAX_TAG_LENGTH)
    }
  }

  @JvmStatic
  fun d(message: String?, vararg args: Any?) {
    prepareLog(Log.DEBUG, null, message, *args)
  }

  @JvmStatic
  fun e(message: String?, vararg args: Any?) {
    prepareLog(Log.ERROR, null, message, *args)
  }

  /**
   * String.format throws if the placeholders do not match args, so only messages that come with
   * args go through it.
   */
  private fun formatMessage(message: String, args: Array<out Any?>): String {
    return String.format(message, *args)
  }

  @JvmStatic
  fun i(message: String?, vararg args: Any?) {
    prepareLog(Log.INFO, null, message, *args)
  }

  @JvmStatic
  fun v(message: String?, vararg args: Any?) {
    prepareLog(Log.VERBOSE, null, message, *args)
  }

  @JvmStatic
  fun w(message: String?, vararg args: Any?) {
    prepareLog(Log.WARN, null, message, *args)
  }

  @JvmStatic
  fun wtf(message: String?, vararg args: Any?) {
    prepareLog(Log.ASSERT, null, message, *args)
  }

  @JvmStatic
  fun d(t: Throwable?, message: String?, vararg args: Any?) {
    prepareLog(Log.DEBUG, t, message, *args)
  }

  @JvmStatic
  fun e(t: Throwable?, message: String?, vararg args: Any?) {
    prepareLog(Log.ERROR, t, message, *args)
  }

  @JvmStatic
  fun i(t: Throwable?, message: String?, vararg args: Any?) {
    prepareLog(Log.INFO, t, message, *args)
  }

  @JvmStatic
  fun v(t: Throwable?, message: String?, vararg args: Any?) {
    prepareLog(Log.VERBOSE, t, message, *args)
  }

  @JvmStatic
  fun w(t: Throwable?, message: String?, vararg args: Any?) {
    prepareLog(Log.WARN, t, message, *args)
  }

  @JvmStatic
  fun wtf(t: Throwable?, message: String?, vararg args: Any?) {
    prepareLog(Log.ASSERT, t, message, *args)
  }

  @JvmStatic
  fun d(e: Throwable?) {
    prepareLog(Log.DEBUG, e, null)
  }

  @JvmStatic
  fun e(e: Throwable?) {
    prepareLog(Log.ERROR, e, null)
  }

  @JvmStatic
  fun i(e: Throwable?) {
    prepareLog(Log.INFO, e, null)
  }

  @JvmStatic
  fun v(e: Throwable?) {
    prepareLog(Log.VERBOSE, e, null)
  }

  @JvmStatic
  fun w(e: Throwable?) {
    prepareLog(Log.WARN, e, null)
  }

  @JvmStatic
  fun wtf(e: Throwable?) {
    prepareLog(Log.ASSERT, e, null)
  }

  private fun log(priority: Int, tag: String, message: String) {
    // Short messages go out in one call; the ASSERT branch passes the text to Log.wtf without
    // TAG_PREFIX.
    if (message.length < MAX_LOG_LENGTH) {
      if (priority == Log.ASSERT) {
        Log.wtf(tag, message)
      } else {
        Log.println(priority, tag, "$TAG_PREFIX: $message")
      }
      return
    }

    // Split by line, then ensure each line can fit into Log's maximum length.
    var i = 0
    val length = message.length
    // Outer loop takes one line of the message at a time; a missing newline counts as the end of
    // the text.
    while (i < length) {
      var newline = message.indexOf('\n', i)
      newline = if (newline != -1) newline else length
      do {
        // Leaves room for the prefix and ": "; with the 13-character default prefix each chunk
        // holds 3985 characters, 4000 in all.
        val end = min(newline, i + MAX_LOG_LENGTH - TAG_PREFIX.length - 2)
        val part = message.substring(i, end)
        val formattedLog = "$TAG_PREFIX: $part"
        if (priority == Log.ASSERT) {
          Log.wtf(tag, formattedLog)
        } else {
          Log.println(priority, tag, formattedLog)
        }
        i = end
      } while (i < newline)
      // Steps past the newline so it is not printed at the start of the next line.
      i++
    }
  }

  private fun prepareLog(priority: Int, t: Throwable?, message: String?, vararg args: Any?) {
    if (!isLoggable)
      return

    var msg: String

    // A null or empty message is logged only when a throwable exists, and then the stack trace is
    // the whole text.
    if (message.isNullOrEmpty()) {
      msg = if (t == null) {
        return // Swallow message if it's null and there's no throwable.
      } else {
        Log.getStackTraceString(t)
      }
    } else {
      // Without args the message is used as is, so a literal "%" is never read as a format
      // placeholder.
      if (args.isNotEmpty()) {
        msg = formatMessage(message, args)
      } else {
        msg = message
      }

      if (t != null) {
        msg += "\n" + Log.getStackTraceString(t)
      }
    }

    // The stack of a fresh Throwable starts inside Logger; the loop takes the first frame from any
    // other class.
    val stackTrace = Throwable().stackTrace
    var caller: StackTraceElement? = null

    for (element in stackTrace) {
      if (!fqcnIgnore.contains(element.className)) {
        caller = element
        break
      }
    }

    // This throws only if every frame belongs to Logger.
    val tag = createStackElementTag(
      caller ?: throw NoSuchElementException("Array contains no element matching the predicate.")
    )

    log(priority, tag, msg)
  }
}
