/*
 * An IOException that always carries one fixed message and no cause.
 */
package dev.valvitix.core.backup

import java.io.IOException

internal class BackupFormatException : IOException("The encrypted backup could not be processed.")
