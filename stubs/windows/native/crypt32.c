/*
 * Windows host stand-in, Crypt32: CryptProtectData and CryptUnprotectData really protect data for
 * the current user. The user's secret is a random 256-bit key kept at
 * $APPDATA/Microsoft/Protect/<uid>/stand-in.key (created on first protect, mode 0600); a blob is
 * version byte, 12-byte nonce, AES-256-GCM ciphertext and 16-byte tag, with the optional entropy
 * authenticated. Another user's, another key's or damaged data fails to unprotect. The description
 * is not kept; results come from LocalAlloc and are released with LocalFree.
 */
#include "win32.h"

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define CRYPTPROTECT_UI_FORBIDDEN 0x1
#define BLOB_VERSION 1
#define KEY_SIZE 32
#define NONCE_SIZE 12
#define TAG_SIZE 16
#define HEADER_SIZE (1 + NONCE_SIZE)

static int readKey(const char *path, unsigned char key[KEY_SIZE]) {
    int fd = open(path, O_RDONLY | O_NOFOLLOW | O_CLOEXEC);
    if (fd < 0) return 0;
    ssize_t got = read(fd, key, KEY_SIZE);
    close(fd);
    return got == KEY_SIZE;
}

/* Loads the user's key; with create, makes it first when there is none. */
static int userKey(unsigned char key[KEY_SIZE], int create) {
    const char *profile = getenv("APPDATA");
    char dir[PATH_MAX], path[PATH_MAX], temp[PATH_MAX];
    if (!profile || profile[0] != '/' ||
        snprintf(dir, sizeof dir, "%s/Microsoft/Protect/%u", profile, (unsigned)getuid()) >= (int)sizeof dir ||
        snprintf(path, sizeof path, "%s/stand-in.key", dir) >= (int)sizeof path ||
        snprintf(temp, sizeof temp, "%s/.key-%d", dir, (int)getpid()) >= (int)sizeof temp) {
        return 0;
    }
    if (readKey(path, key)) return 1;
    if (!create || errno != ENOENT) return 0;
    for (char *slash = strchr(dir + 1, '/'); ; slash = strchr(slash + 1, '/')) {
        if (slash) *slash = '\0';
        if (mkdir(dir, 0700) != 0 && errno != EEXIST) return 0;
        if (!slash) break;
        *slash = '/';
    }
    unsigned char fresh[KEY_SIZE];
    int fd = open(temp, O_WRONLY | O_CREAT | O_EXCL | O_CLOEXEC, 0600);
    int written = fd >= 0 && RAND_bytes(fresh, KEY_SIZE) == 1 &&
                  write(fd, fresh, KEY_SIZE) == KEY_SIZE && fsync(fd) == 0;
    OPENSSL_cleanse(fresh, KEY_SIZE);
    if (fd >= 0) close(fd);
    /* link() never replaces a key that another process made meanwhile. */
    if (written && link(temp, path) != 0 && errno != EEXIST) written = 0;
    unlink(temp);
    return written && readKey(path, key);
}

/* Runs AES-256-GCM over in; out gets len bytes, tag is written (seal) or checked (open). */
static int gcm(int seal, const unsigned char *key, const unsigned char *nonce, const DATA_BLOB *entropy,
               const unsigned char *in, int len, unsigned char *out, unsigned char *tag) {
    static const unsigned char version = BLOB_VERSION;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, ok = ctx &&
        EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL, seal) == 1 &&
        EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, NONCE_SIZE, NULL) == 1 &&
        EVP_CipherInit_ex(ctx, NULL, NULL, key, nonce, seal) == 1 &&
        EVP_CipherUpdate(ctx, NULL, &n, &version, 1) == 1 &&
        (!entropy || !entropy->cbData ||
         EVP_CipherUpdate(ctx, NULL, &n, entropy->pbData, (int)entropy->cbData) == 1) &&
        (len == 0 || EVP_CipherUpdate(ctx, out, &n, in, len) == 1) &&
        (seal || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_SIZE, tag) == 1) &&
        EVP_CipherFinal_ex(ctx, out + (len ? n : 0), &n) == 1 &&
        (!seal || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_SIZE, tag) == 1);
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

static int badArguments(const DATA_BLOB *in, const DATA_BLOB *entropy, void *reserved, DWORD flags,
                        DATA_BLOB *out) {
    if (!in || !out || reserved || (in->cbData && !in->pbData) || in->cbData > INT_MAX / 2 ||
        (entropy && entropy->cbData && !entropy->pbData)) {
        errno = ERROR_INVALID_PARAMETER;
        return 1;
    }
    if (flags & ~CRYPTPROTECT_UI_FORBIDDEN) { errno = ERROR_NOT_SUPPORTED; return 1; }
    return 0;
}

WINAPI BOOL CryptProtectData(DATA_BLOB *in, const WCHAR *description, DATA_BLOB *entropy, void *reserved,
                             void *prompt, DWORD flags, DATA_BLOB *out) {
    (void)description;
    (void)prompt;
    if (badArguments(in, entropy, reserved, flags, out)) return FALSE;
    unsigned char key[KEY_SIZE];
    if (!userKey(key, 1)) { errno = ERROR_FILE_NOT_FOUND; return FALSE; }
    DWORD size = HEADER_SIZE + in->cbData + TAG_SIZE;
    unsigned char *blob = LocalAlloc(0, size);
    int ok = blob && RAND_bytes(blob + 1, NONCE_SIZE) == 1 &&
             gcm(1, key, blob + 1, entropy, in->pbData, (int)in->cbData, blob + HEADER_SIZE,
                 blob + HEADER_SIZE + in->cbData);
    OPENSSL_cleanse(key, KEY_SIZE);
    if (!ok) {
        LocalFree(blob);
        errno = blob ? ERROR_INVALID_DATA : ERROR_NOT_ENOUGH_MEMORY;
        return FALSE;
    }
    blob[0] = BLOB_VERSION;
    out->cbData = size;
    out->pbData = blob;
    return TRUE;
}

WINAPI BOOL CryptUnprotectData(DATA_BLOB *in, WCHAR **description, DATA_BLOB *entropy, void *reserved,
                               void *prompt, DWORD flags, DATA_BLOB *out) {
    (void)prompt;
    if (badArguments(in, entropy, reserved, flags, out)) return FALSE;
    unsigned char key[KEY_SIZE];
    if (in->cbData < HEADER_SIZE + TAG_SIZE || in->pbData[0] != BLOB_VERSION || !userKey(key, 0)) {
        errno = ERROR_INVALID_DATA;
        return FALSE;
    }
    DWORD size = in->cbData - HEADER_SIZE - TAG_SIZE;
    unsigned char tag[TAG_SIZE];
    memcpy(tag, in->pbData + HEADER_SIZE + size, TAG_SIZE);
    unsigned char *plain = LocalAlloc(0, size);
    int ok = plain && gcm(0, key, in->pbData + 1, entropy, in->pbData + HEADER_SIZE, (int)size, plain, tag);
    OPENSSL_cleanse(key, KEY_SIZE);
    WCHAR *none = ok && description ? LocalAlloc(0x40, sizeof(WCHAR)) : NULL;
    if (!ok || (description && !none)) {
        if (plain) OPENSSL_cleanse(plain, size);
        LocalFree(plain);
        errno = plain ? ERROR_INVALID_DATA : ERROR_NOT_ENOUGH_MEMORY;
        return FALSE;
    }
    if (description) *description = none;
    out->cbData = size;
    out->pbData = plain;
    return TRUE;
}
