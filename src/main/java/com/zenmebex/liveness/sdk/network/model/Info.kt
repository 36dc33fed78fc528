package com.zenmebex.liveness.sdk.network.model

import androidx.annotation.Keep

/**
 * A media's "info" object; no field of it is read.
 */
@Keep
class Info
