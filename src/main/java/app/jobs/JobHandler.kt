/*
 * Binds a callback node to one job: it is a lock-free linked-list node, accepts a nullable
 * Throwable, and always reports itself active with no parent handle.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.jobs

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.LockFreeLinkedListNode

public abstract class JobHandler<J : Job>(
    @JvmField public val job: J
) : LockFreeLinkedListNode(), Function1<Throwable?, Unit>, JobSupport.ChildHandle, Completion {

    final override val isActive: Boolean get() = true

    final override val parentHandle: JobSupport.ParentHandle? get() = null

    final override fun dispose() {
        (job as JobSupport).removeNode(this)
    }

    /**
     * Subclasses supply the cancellation reaction; cause may be null.
     */
    public abstract fun onCancel(cause: Throwable?)
}
