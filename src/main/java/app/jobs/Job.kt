/*
 * Member-less interface that JobSupport implements.
 */
package app.jobs

interface Job
