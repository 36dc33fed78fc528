package app.serialization

import com.google.gson.Gson

/**
 * The one Gson instance of the liveness SDK (journal entries and request bodies).
 */
val gson = Gson()
