/*
 * Scrolls the log's scroll view down by its first child's height.
 */
package com.zenmebex.liveness.sdk.screens

import databinding.LogBinding

internal class ScrollToBottom(private val binding: LogBinding) : () -> Unit {
    override fun invoke() {
        binding.scrollView.scrollTo(0, binding.scrollView.getChildAt(0).height)
    }
}
