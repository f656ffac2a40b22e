/*
 * Carries favorite marks from one SessionCatalog to another by matching rows on a keyed
 * HMAC-SHA256 of each entry's identity. transfer returns early when the previous catalog has no
 * favorite at all. Otherwise it builds a throwaway hash index in a temp file under parent and
 * fills it with tokens for every previous favorite. It then probes the index with each candidate
 * row and sets the favorite flag on every match. The key is random per call, and the temp file is
 * deleted however the steps end.
 */
package dev.valvitix.desktop.client

import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object StreamingFavoriteTransfer {
    // Bucket table at the start of the index file: one 8-byte head offset per bucket.
    private const val HEADER = 512L * 1024L
    /**
     * HEADER holds exactly BUCKETS slots: 65,536 × 8 bytes = 512 KiB.
     */
    private const val BUCKETS = 65_536

    fun transfer(
        previous: SessionCatalog,
        candidate: SessionCatalog,
        parent: Path,
        checkCancelled: () -> Unit,
    ) {
        val firstMarked = previousMarkedRow(previous, checkCancelled) ?: return
        val secret = ByteArray(32)
        SecureRandom().nextBytes(secret)
        val key = SecretKeySpec(secret, "HmacSHA256")
        secret.fill(0)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        val indexPath = Files.createTempFile(parent, ".favorite-transfer-", ".bin")
        try {
            // Index layout: bucket heads fill offsets 0 to HEADER, then 40-byte nodes (32-byte
            // token, 8-byte next offset) are appended; no node can sit at offset 0, so 0 marks an
            // empty bucket or the end of a chain.
            RandomAccessFile(indexPath.toFile(), "rw").use { index ->
                writeZeroHeader(index)
                insertMarkedTokens(previous, firstMarked, index, mac, checkCancelled)
                markCurrentMatches(candidate, index, mac, checkCancelled)
            }
        } finally {
            Files.deleteIfExists(indexPath)
        }
    }

    /**
     * Returns the first favorite row, so insertMarkedTokens can start there and transfer can skip
     * all file work on null.
     */
    private fun previousMarkedRow(
        previous: SessionCatalog,
        checkCancelled: () -> Unit,
    ): Long? {
        var row = 0L
        while (row < previous.count) {
            checkCancelled()
            if (previous.favorite(row)) {
                return row
            }
            row += 1L
        }
        return null
    }

    private fun writeZeroHeader(index: RandomAccessFile) {
        val zeros = ByteArray(8192)
        repeat((HEADER / zeros.size).toInt()) { index.write(zeros) }
    }

    private fun insertMarkedTokens(
        previous: SessionCatalog,
        firstMarked: Long,
        index: RandomAccessFile,
        mac: Mac,
        checkCancelled: () -> Unit,
    ) {
        var row = firstMarked
        while (row < previous.count) {
            checkCancelled()
            if (previous.favorite(row)) {
                val token = token(mac, previous, row)
                try {
                    val bucket = bucket(token)
                    // Push-front insert: read the bucket's head, append the node pointing to that
                    // head at the end of the file, then make the node's offset the new head, so a
                    // node's offset is always larger than its next.
                    index.seek(bucket)
                    val next = index.readLong()
                    val node = index.length()
                    index.seek(node)
                    index.write(token)
                    index.writeLong(next)
                    index.seek(bucket)
                    index.writeLong(node)
                } finally {
                    token.fill(0)
                }
            }
            row += 1L
        }
    }

    private fun markCurrentMatches(
        candidate: SessionCatalog,
        index: RandomAccessFile,
        mac: Mac,
        checkCancelled: () -> Unit,
    ) {
        var row = 0L
        while (row < candidate.count) {
            checkCancelled()
            val token = token(mac, candidate, row)
            try {
                var node = bucket(token).let { bucket ->
                    index.seek(bucket)
                    index.readLong()
                }
                while (node != 0L) {
                    checkCancelled()
                    // Rejects offsets inside the header or without room for a whole 40-byte node
                    // before the end of the file.
                    check(node >= HEADER && node <= index.length() - 40L)
                    index.seek(node)
                    val stored = ByteArray(32)
                    index.readFully(stored)
                    val next = index.readLong()
                    try {
                        if (MessageDigest.isEqual(token, stored)) {
                            // Only switches the flag on; an already-marked candidate is left
                            // alone, and the break stops at the first equal token.
                            if (!candidate.favorite(row)) candidate.toggleFavorite(row)
                            break
                        }
                    } finally {
                        stored.fill(0)
                    }
                    // Chains always point to earlier nodes, so this also rules out cycles.
                    check(next == 0L || next < node)
                    node = next
                }
            } finally {
                token.fill(0)
            }
            row += 1L
        }
    }

    /**
     * Slot from the token's first two bytes: bytes 0x12 and 0x34 give slot 4660, offset 37280.
     */
    private fun bucket(token: ByteArray): Long =
        (((token[0].toInt() and 0xFF) shl 8) or (token[1].toInt() and 0xFF)).toLong() * 8L

    private fun token(mac: Mac, catalog: SessionCatalog, row: Long): ByteArray {
        val descriptor = catalog.entry(row).identity().toByteArray(Charsets.US_ASCII)
        return try {
            mac.doFinal(descriptor)
        } finally {
            descriptor.fill(0)
        }
    }
}
