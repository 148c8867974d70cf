/*
 * Open base class for view models; it declares no members.
 */
package kim.jeonghyeon.client

open class BaseViewModel
