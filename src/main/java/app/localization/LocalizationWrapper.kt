package app.localization

import android.content.Context
import android.content.res.Configuration
import app.liveness.capture.LocalizationCode

object LocalizationWrapper {
    /**
     * A context whose resources use the code's locale; with no code, the context itself.
     */
    fun wrap(context: Context, code: LocalizationCode?): Context {
        code ?: return context
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(code.locale)
        return context.createConfigurationContext(configuration)
    }
}
