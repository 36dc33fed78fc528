package liveness.abtesting

import com.google.gson.JsonObject

/**
 * The server's A/B-testing configuration, handed on as raw JSON.
 */
typealias AbTestingConfigs = JsonObject
