/*
 * Marker interface with no members.
 */
package kim.jeonghyeon.client

interface DeeplinkResultListener
