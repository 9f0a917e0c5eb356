/*
 * JobSupport keeps its handler nodes in an ordinary mutable list that removeNode drops entries
 * from by equality, and declares handle types that only expose dispose and an optional parent.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.jobs

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.LockFreeLinkedListNode

open class JobSupport : Job {
    /** The job's handler nodes. */
    protected val nodes = mutableListOf<LockFreeLinkedListNode>()

    fun removeNode(node: LockFreeLinkedListNode) {
        nodes.remove(node)
    }

    interface ChildHandle {
        val parentHandle: ParentHandle?

        fun dispose()
    }

    interface ParentHandle
}
