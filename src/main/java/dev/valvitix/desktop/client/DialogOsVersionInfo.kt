package dev.valvitix.desktop.client

import com.sun.jna.Structure

/**
 * Field order must match the native OSVERSIONINFOW: its size first, then the version numbers and
 * the service pack text.
 */
@Structure.FieldOrder(
    "dwOSVersionInfoSize", "dwMajorVersion", "dwMinorVersion", "dwBuildNumber", "dwPlatformId",
    "szCSDVersion",
)
internal class DialogOsVersionInfo : Structure() {
    @JvmField var dwOSVersionInfoSize = 0
    @JvmField var dwMajorVersion = 0
    @JvmField var dwMinorVersion = 0
    @JvmField var dwBuildNumber = 0
    @JvmField var dwPlatformId = 0
    @JvmField var szCSDVersion = CharArray(128)
}
