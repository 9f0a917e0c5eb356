/*
 * A type that reports only whether its work is still active.
 */
package app.jobs

interface Completion {
    val isActive: Boolean
}
