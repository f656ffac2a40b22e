package dev.valvitix.desktop.client.cloud

import dev.valvitix.desktop.client.SavedListRegistry
import dev.valvitix.desktop.client.identity.InstallationIdentityStore
import dev.valvitix.desktop.client.identity.WindowsUserDpapiProtector
import java.nio.file.Path

/**
 * This computer's account with the GRN cloud: device, credentials, receipts and licence. Every
 * part is built on first use, so a missing Windows user base or licence key fails only there.
 */
object GrnAccount {
    /** Version reported when enrolling. */
    const val appVersion: String = "windows-1.0.0"

    private val base: Path by lazy { SavedListRegistry.windowsUserBase().resolve("cloud") }
    private val protector by lazy { WindowsUserDpapiProtector() }
    private val identity by lazy { InstallationIdentityStore.forWindowsUser() }

    val device: String get() = identity.get().mac
    val credentials: CloudCredentialsStore by lazy {
        CloudCredentialsStore(base, protector) { identity.get().revealKey() }
    }
    val receipts: ManagementReceipts by lazy { ManagementReceipts(base, protector) }
    val license: GrnLicenseStore by lazy { GrnLicenseStore(base, protector, device) }

    /** The endpoint is the system property grn.cloud.endpoint when set. */
    fun client(): GrnCloudClient = GrnCloudClient(
        device,
        credentials.get().ownerToken,
        System.getProperty("grn.cloud.endpoint") ?: GrnCloudClient.DEFAULT_ENDPOINT,
    )

    /** Null means unlimited; any failure gives the free edition's limit. */
    fun savedListLimit(): Int? = try {
        license.decision().savedListLimit
    } catch (_: Exception) {
        GrnLicense.FREE_LIST_LIMIT
    } catch (_: LinkageError) {
        GrnLicense.FREE_LIST_LIMIT
    }
}
