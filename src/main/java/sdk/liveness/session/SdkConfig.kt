/*
 * Holds SDK settings as properties delegated to ConfigField. ConfigField stores each value and, on
 * assignment, tells the observer which kind of field was set and whether the value differed. The
 * observer decides what to reset from the SetField kind. Only baseURL is declared var, so its
 * setter is the only one that runs. The other properties keep their defaults.
 */
package sdk.liveness.session

import app.customization.Customization
import app.journal.LoggingConfig
import app.liveness.capture.AttemptsSettings
import app.liveness.capture.LocalizationCode
import kotlin.reflect.KProperty

class SdkConfig(
    baseURL: String?,
    observer: (SdkConfig, SetField, Boolean) -> Unit
) {
    /**
     * setField tags the property for the observer and defaults to OTHER for fields that need no
     * special handling.
     */
    private class ConfigField<T>(private var value: T, private val setField: SetField = SetField.OTHER) {
        operator fun getValue(config: SdkConfig, property: KProperty<*>): T {
            return value
        }

        operator fun setValue(config: SdkConfig, property: KProperty<*>, newValue: T) {
            // Compares with equals, so assigning an equal value reports false but still calls the
            // observer.
            val hasChanged = value != newValue
            value = newValue
            // The safe call skips notification while the observer is still null during
            // construction.
            config.observer?.invoke(config, setField, hasChanged)
        }
    }

    enum class SetField {
        BASE_URL,
        PERMANENT_ACCESS_TOKEN,
        LOCALIZATION,
        OTHER
    }

    var baseURL: String? by ConfigField(null, SetField.BASE_URL)

    val permanentAccessToken: String? by ConfigField(null, SetField.PERMANENT_ACCESS_TOKEN)

    val attemptSettings: AttemptsSettings? by ConfigField(null)

    val localizationCode: LocalizationCode? by ConfigField(null, SetField.LOCALIZATION)

    val customization: Customization by ConfigField(Customization())

    val allowDebugVisualization: Boolean by ConfigField(false)

    val logging: LoggingConfig by ConfigField(LoggingConfig())

    val useMainCamera: Boolean by ConfigField(false)

    val livenessErrorCallback: ErrorHandler? by ConfigField(null)

    // Still null while the initial base URL is set, so that assignment notifies nobody
    private val observer: ((SdkConfig, SetField, Boolean) -> Unit)?

    init {
        // The delegates above are created before this init block runs in declaration order, so
        // this assignment goes through ConfigField.setValue.
        this.baseURL = baseURL
        this.observer = observer
    }
}
