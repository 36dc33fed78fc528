package com.zenmebex.liveness.sdk.screens

import android.util.Range

import java.util.Comparator

// Orders map entries by key, highest first
internal class DescendingKeyComparator<T> : Comparator<T> where T : MutableMap.MutableEntry<Int, MutableList<Range<Int>>?> {
    override fun compare(o1: T, o2: T) = compareValues(o2.key, o1.key)
}
