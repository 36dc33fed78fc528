package app.liveness.capture

import java.util.Locale

enum class LocalizationCode(val locale: Locale) {
    EN(Locale.ENGLISH)
}

/**
 * The session names the same codes Language.
 */
typealias Language = LocalizationCode
