package com.zenmebex.liveness.sdk.screens

import android.util.Range

// Accepts FPS ranges whose upper bound is at most 30 and lower bound at most 20
internal object FpsRangeFilter : (Range<Int>) -> Boolean {
    override fun invoke(fpsRange: Range<Int>) = fpsRange.upper <= 30 && fpsRange.lower <= 20
}
