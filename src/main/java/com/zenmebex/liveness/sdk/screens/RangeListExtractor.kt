/*
 * Maps a map entry to its list of ranges, dropping the key.
 */
package com.zenmebex.liveness.sdk.screens

import android.util.Range

internal object RangeListExtractor : (Map.Entry<Int, List<Range<Int>>>) -> List<Range<Int>> {
    override fun invoke(entry: Map.Entry<Int, List<Range<Int>>>) = entry.value
}
