/*
 * Windows host stand-in, Kernel32: the process id, the OS version of a Windows 10 22H2 desktop,
 * LocalAlloc/LocalFree for the memory the stand-in hands back, and the DLL search directories the
 * engine loader registers (kept as a list so that cookies can be checked; this host's loader does
 * not read them).
 */
#include "win32.h"

#include <errno.h>
#include <locale.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define LMEM_ZEROINIT 0x40
#define LOAD_LIBRARY_SEARCH_KNOWN 0x1e00

typedef struct {
    DWORD dwOSVersionInfoSize, dwMajorVersion, dwMinorVersion, dwBuildNumber, dwPlatformId;
    WCHAR szCSDVersion[128];
} OSVERSIONINFOW;

typedef struct {
    OSVERSIONINFOW base;
    uint16_t wServicePackMajor, wServicePackMinor, wSuiteMask;
    BYTE wProductType, wReserved;
} OSVERSIONINFOEXW;

struct node {
    void *item;
    struct node *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct node *blocks;      /* memory from LocalAlloc not yet freed */
static struct node *directories; /* AddDllDirectory entries; the node is the cookie */

static int push(struct node **list, void *item, struct node **added) {
    struct node *n = malloc(sizeof *n);
    if (!n) return 0;
    n->item = item;
    pthread_mutex_lock(&lock);
    n->next = *list;
    *list = n;
    pthread_mutex_unlock(&lock);
    if (added) *added = n;
    return 1;
}

/* Unlinks the node whose item (or, with byNode, the node itself) is key; returns its item. */
static void *take(struct node **list, void *key, int byNode) {
    void *item = NULL;
    pthread_mutex_lock(&lock);
    for (struct node **at = list; *at; at = &(*at)->next) {
        if ((byNode ? (void *)*at : (*at)->item) == key) {
            struct node *n = *at;
            *at = n->next;
            item = n->item;
            free(n);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return item;
}

WINAPI HLOCAL LocalAlloc(unsigned flags, size_t bytes) {
    if (flags & ~LMEM_ZEROINIT) { errno = ERROR_NOT_SUPPORTED; return NULL; }
    void *memory = (flags & LMEM_ZEROINIT) ? calloc(1, bytes ? bytes : 1) : malloc(bytes ? bytes : 1);
    if (!memory || !push(&blocks, memory, NULL)) {
        free(memory);
        errno = ERROR_NOT_ENOUGH_MEMORY;
        return NULL;
    }
    return memory;
}

WINAPI HLOCAL LocalFree(HLOCAL memory) {
    if (!memory) return NULL;
    if (!take(&blocks, memory, 0)) { errno = ERROR_INVALID_HANDLE; return memory; }
    free(memory);
    return NULL;
}

WINAPI DWORD GetCurrentProcessId(void) {
    return (DWORD)getpid();
}

WINAPI BOOL GetVersionExW(OSVERSIONINFOW *info) {
    if (!info || (info->dwOSVersionInfoSize != sizeof(OSVERSIONINFOW) &&
                  info->dwOSVersionInfoSize != sizeof(OSVERSIONINFOEXW))) {
        errno = ERROR_INSUFFICIENT_BUFFER;
        return FALSE;
    }
    DWORD size = info->dwOSVersionInfoSize;
    memset(info, 0, size);
    info->dwOSVersionInfoSize = size;
    info->dwMajorVersion = 10;
    info->dwMinorVersion = 0;
    info->dwBuildNumber = 19045;
    info->dwPlatformId = 2; /* VER_PLATFORM_WIN32_NT */
    if (size == sizeof(OSVERSIONINFOEXW)) {
        ((OSVERSIONINFOEXW *)info)->wSuiteMask = 0x100;  /* VER_SUITE_SINGLEUSERTS */
        ((OSVERSIONINFOEXW *)info)->wProductType = 1;    /* VER_NT_WORKSTATION */
    }
    return TRUE;
}

WINAPI BOOL SetDefaultDllDirectories(DWORD flags) {
    /* Checked as Windows checks them; this host's loader takes absolute paths and reads no flags. */
    if (!flags || (flags & ~LOAD_LIBRARY_SEARCH_KNOWN)) { errno = ERROR_INVALID_PARAMETER; return FALSE; }
    return TRUE;
}

WINAPI void *AddDllDirectory(const WCHAR *directory) {
    char path[4096];
    struct stat st;
    locale_t utf8 = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t)0);
    locale_t previous = utf8 ? uselocale(utf8) : (locale_t)0;
    size_t length = directory ? wcstombs(path, directory, sizeof path) : (size_t)-1;
    if (utf8) { uselocale(previous); freelocale(utf8); }
    if (length == (size_t)-1 || length >= sizeof path || path[0] != '/') {
        errno = ERROR_INVALID_PARAMETER;
        return NULL;
    }
    if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) { errno = ERROR_FILE_NOT_FOUND; return NULL; }
    char *kept = strdup(path);
    struct node *cookie = NULL;
    if (!kept || !push(&directories, kept, &cookie)) {
        free(kept);
        errno = ERROR_NOT_ENOUGH_MEMORY;
        return NULL;
    }
    return cookie;
}

WINAPI BOOL RemoveDllDirectory(void *cookie) {
    char *kept = cookie ? take(&directories, cookie, 1) : NULL;
    if (!kept) { errno = ERROR_INVALID_PARAMETER; return FALSE; }
    free(kept);
    return TRUE;
}
