/*
 * A sealed login outcome: Ok carries user and subActive, DeviceLimit carries devices, and Fail
 * carries a message.
 */
package ru.mirelia.tv

sealed class LoginResult {
    data class Ok(val user: User, val subActive: Boolean) : LoginResult()
    data class DeviceLimit(val devices: List<Device>) : LoginResult()
    data class Fail(val message: String) : LoginResult()
}
