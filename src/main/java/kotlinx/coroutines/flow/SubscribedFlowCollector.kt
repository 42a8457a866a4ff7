/*
 * Forwards emitted values unchanged to a wrapped collector and adds onSubscription. That method
 * runs an extra action through a SafeCollector bound to the current coroutine context, then
 * recurses into a wrapped SubscribedFlowCollector, so chained actions run outermost first.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.flow

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.internal.SafeCollector

class SubscribedFlowCollector<T>(
    private val collector: FlowCollector<T>,
    private val action: suspend FlowCollector<T>.() -> Unit
) : FlowCollector<T> {
    override suspend fun emit(value: T) = collector.emit(value)

    suspend fun onSubscription() {
        val safeCollector = SafeCollector(collector, kotlin.coroutines.coroutineContext)
        try {
            safeCollector.action()
        } finally {
            // Runs even when the action throws, before the exception propagates.
            safeCollector.releaseIntercepted()
        }
        // Nested subscribers are notified after this one
        if (collector is SubscribedFlowCollector) collector.onSubscription()
    }
}
