package app.jobs

import kotlinx.coroutines.experimental.nodes.Node

open class JobSupport : Job {
    /** The job's handler nodes. */
    protected val nodes = mutableListOf<Node>()

    fun removeNode(node: Node) {
        nodes.remove(node)
    }

    interface ChildHandle {
        val parentHandle: ParentHandle?

        fun dispose()
    }

    interface ParentHandle
}
