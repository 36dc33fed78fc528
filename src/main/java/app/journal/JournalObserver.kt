package app.journal

/**
 * An observer the app may set in LoggingConfig; the journal reads it but notifies it of nothing.
 */
interface JournalObserver
