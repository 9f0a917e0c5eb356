// Stand-in for the Node class of kotlinx.coroutines' old experimental package, which no served
// kotlinx-coroutines holds: app.jobs.JobHandler extends it. A plain list node with no members.
package kotlinx.coroutines.experimental.nodes

open class Node
