/*
 * Stops the conversations view model when the lifecycle effect ends, either because the owner
 * reaches the stopped state or because the effect leaves composition.
 */
package dev.quavivia.chat.ui.messenger

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/** Invoked when the effect stops or disposes. */
internal class ConversationsStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val viewModel: ConversationsViewModel,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        viewModel.stop()
    }
}
