package app.journal

/**
 * Конфиг для настройки логгирования
 *
 * @param allowDefaultLogging: разрешаем ли писать логи дефолтным способом. Подразумевается logcat для Android.
 *
 * @param allowFileLogging: разрешаем ли писать логи в файл (с возможностью удаления старых записей)
 *
 * @param journalObserver: наблюдатель журнала
 */
data class LoggingConfig internal constructor(
    val allowDefaultLogging: Boolean = true,
    val allowFileLogging: Boolean = true,
    val journalObserver: JournalObserver? = null
) {
    /**
     * Replaces the data-class toString with a fixed label. Fields keep constructor order, and the
     * observer prints via its own toString.
     */
    override fun toString(): String =
        "OzLogging(allowDefaultLogging=$allowDefaultLogging, allowFileLogging=$allowFileLogging, journalObserver=$journalObserver)"
}
