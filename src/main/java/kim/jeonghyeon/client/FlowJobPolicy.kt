/*
 * Declares an internal enum holding exactly two constants, IN_IDLE and CANCEL_RUNNING.
 */
package kim.jeonghyeon.client

internal enum class FlowJobPolicy {
    IN_IDLE,

    CANCEL_RUNNING,
}
