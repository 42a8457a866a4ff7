/*
 * Starts a suspending block with a receiver on the caller's own thread, bypassing the dispatcher,
 * and routes every outcome to the completion continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.flow.undispatched

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * В отличие от [kotlin.coroutines.startCoroutine] продолжает вызов в текущем потоке.
 */
fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The completion context's thread-context elements are installed only for the synchronous
        // part and restored even on throw.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous exception becomes a failure result instead of being thrown to the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A non-suspended result means the block finished synchronously; otherwise the block resumes
    // the completion later itself.
    if (result !== COROUTINE_SUSPENDED)
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
}
