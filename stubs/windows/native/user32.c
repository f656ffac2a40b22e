/*
 * Windows host stand-in, User32: answers for the X11 windows that JNA hands out as HWNDs on this
 * host, read from the X server over the stand-in's own XCB connection. A top-level window is the
 * highest ancestor created by the same X client (so a window manager's frame is not one), its owner
 * is WM_TRANSIENT_FOR, its process _NET_WM_PID, and the foreground window the active or focused
 * top-level. Style bits and display affinity are kept per window handle; WS_VISIBLE follows the X
 * map state, and a window's first style is that of a plain AWT frame or child window.
 */
#include "win32.h"

#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <xcb/xcb.h>

#define GA_PARENT 1
#define GA_ROOT 2
#define GA_ROOTOWNER 3
#define GWL_STYLE (-16)
#define WS_CHILD 0x40000000L
#define WS_VISIBLE 0x10000000L
#define WS_CLIPSIBLINGS 0x04000000L
#define WS_CLIPCHILDREN 0x02000000L
#define WS_OVERLAPPEDWINDOW 0x00CF0000L
#define WDA_NONE 0x0
#define WDA_MONITOR 0x1
#define WDA_EXCLUDEFROMCAPTURE 0x11
#define SWP_NOSIZE 0x0001
#define SWP_NOMOVE 0x0002
#define SWP_NOZORDER 0x0004
#define SWP_KNOWN (0x0001 | 0x0002 | 0x0004 | 0x0008 | 0x0010 | 0x0020 | 0x0200 | 0x0400)

struct window {
    xcb_window_t id;
    LONG_PTR style;
    DWORD affinity;
    struct window *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static xcb_connection_t *x;
static xcb_window_t screenRoot;
static uint32_t clientMask;
static struct window *windows;

/* Connects once; callers hold the lock. */
static int connected(void) {
    if (x) return 1;
    xcb_connection_t *c = xcb_connect(NULL, NULL);
    if (xcb_connection_has_error(c)) {
        xcb_disconnect(c);
        return 0;
    }
    const xcb_setup_t *setup = xcb_get_setup(c);
    screenRoot = xcb_setup_roots_iterator(setup).data->root;
    clientMask = ~setup->resource_id_mask;
    x = c;
    return 1;
}

static xcb_atom_t atom(const char *name) {
    xcb_intern_atom_reply_t *r = xcb_intern_atom_reply(x, xcb_intern_atom(x, 1, strlen(name), name), NULL);
    xcb_atom_t a = r ? r->atom : XCB_ATOM_NONE;
    free(r);
    return a;
}

/* Reads a 32-bit property; 0 when the window or the property is missing. */
static int property(xcb_window_t w, const char *name, uint32_t *value) {
    xcb_atom_t a = atom(name);
    if (a == XCB_ATOM_NONE) return 0;
    xcb_get_property_reply_t *r =
        xcb_get_property_reply(x, xcb_get_property(x, 0, w, a, XCB_ATOM_ANY, 0, 1), NULL);
    int found = r && r->format == 32 && xcb_get_property_value_length(r) >= 4;
    if (found) *value = *(uint32_t *)xcb_get_property_value(r);
    free(r);
    return found;
}

static int parentOf(xcb_window_t w, xcb_window_t *parent) {
    xcb_query_tree_reply_t *r = xcb_query_tree_reply(x, xcb_query_tree(x, w), NULL);
    if (r) *parent = r->parent;
    free(r);
    return r != NULL;
}

/* The window's top-level, or 0 when the handle names no window. */
static xcb_window_t topLevel(xcb_window_t w) {
    xcb_window_t parent;
    if (w == screenRoot) return 0;
    for (int depth = 0; depth < 64 && parentOf(w, &parent); depth++) {
        if (parent == screenRoot || (parent & clientMask) != (w & clientMask)) return w;
        w = parent;
    }
    return 0;
}

/* The process that owns the window's top-level, or 0. */
static uint32_t ownerProcess(xcb_window_t w) {
    uint32_t pid;
    xcb_window_t top = topLevel(w);
    return top && property(top, "_NET_WM_PID", &pid) ? pid : 0;
}

/* The handle's kept state, made on first use; NULL with the last error set when it is no window. */
static struct window *known(HWND handle) {
    xcb_window_t id = (xcb_window_t)(uintptr_t)handle;
    xcb_window_t top = connected() && (uintptr_t)handle == id ? topLevel(id) : 0;
    if (!top) {
        errno = ERROR_INVALID_WINDOW_HANDLE;
        return NULL;
    }
    for (struct window *w = windows; w; w = w->next) {
        if (w->id == id) return w;
    }
    struct window *w = calloc(1, sizeof *w);
    if (!w) {
        errno = ERROR_NOT_ENOUGH_MEMORY;
        return NULL;
    }
    w->id = id;
    w->style = top == id ? WS_OVERLAPPEDWINDOW | WS_CLIPSIBLINGS | WS_CLIPCHILDREN : WS_CHILD | WS_CLIPSIBLINGS;
    w->next = windows;
    windows = w;
    return w;
}

static LONG_PTR visibleBit(xcb_window_t id) {
    xcb_get_window_attributes_reply_t *r =
        xcb_get_window_attributes_reply(x, xcb_get_window_attributes(x, id), NULL);
    LONG_PTR bit = r && r->map_state != XCB_MAP_STATE_UNMAPPED ? WS_VISIBLE : 0;
    free(r);
    return bit;
}

WINAPI HWND GetAncestor(HWND handle, unsigned flags) {
    pthread_mutex_lock(&lock);
    struct window *w = known(handle);
    xcb_window_t found = 0, owner;
    if (w && flags == GA_PARENT) {
        if (!parentOf(w->id, &found) || topLevel(w->id) == w->id) found = screenRoot;
    } else if (w && (flags == GA_ROOT || flags == GA_ROOTOWNER)) {
        found = topLevel(w->id);
        for (int depth = 0; flags == GA_ROOTOWNER && depth < 64 &&
                            property(found, "WM_TRANSIENT_FOR", &owner) && topLevel(owner); depth++) {
            found = topLevel(owner);
        }
    }
    pthread_mutex_unlock(&lock);
    return (HWND)(uintptr_t)found;
}

WINAPI HWND GetForegroundWindow(void) {
    uint32_t active = 0;
    xcb_window_t found = 0;
    pthread_mutex_lock(&lock);
    if (connected()) {
        /* A window manager names the active window; without one, X input focus decides. */
        if (!property(screenRoot, "_NET_ACTIVE_WINDOW", &active)) {
            xcb_get_input_focus_reply_t *r = xcb_get_input_focus_reply(x, xcb_get_input_focus(x), NULL);
            active = r ? r->focus : 0;
            free(r);
        }
        if (active > XCB_INPUT_FOCUS_POINTER_ROOT) found = topLevel(active);
    }
    pthread_mutex_unlock(&lock);
    return (HWND)(uintptr_t)found;
}

WINAPI DWORD GetWindowThreadProcessId(HWND handle, DWORD *process) {
    pthread_mutex_lock(&lock);
    struct window *w = known(handle);
    uint32_t pid = w ? ownerProcess(w->id) : 0;
    pthread_mutex_unlock(&lock);
    if (w && !pid) errno = ERROR_ACCESS_DENIED;
    if (pid && process) *process = pid;
    /* The owner's first thread, whose id on Linux is the process id. */
    return pid;
}

WINAPI LONG_PTR GetWindowLongPtrW(HWND handle, int index) {
    pthread_mutex_lock(&lock);
    struct window *w = known(handle);
    LONG_PTR value = 0;
    if (w && index != GWL_STYLE) errno = ERROR_INVALID_INDEX;
    else if (w) value = w->style | visibleBit(w->id);
    pthread_mutex_unlock(&lock);
    return value;
}

WINAPI LONG_PTR SetWindowLongPtrW(HWND handle, int index, LONG_PTR value) {
    pthread_mutex_lock(&lock);
    struct window *w = known(handle);
    LONG_PTR previous = 0;
    if (w && index != GWL_STYLE) errno = ERROR_INVALID_INDEX;
    else if (w && ownerProcess(w->id) != (uint32_t)getpid()) errno = ERROR_ACCESS_DENIED;
    else if (w) {
        previous = w->style | visibleBit(w->id);
        w->style = value & ~WS_VISIBLE;
    }
    pthread_mutex_unlock(&lock);
    return previous;
}

WINAPI BOOL SetWindowPos(HWND handle, HWND insertAfter, int left, int top, int width, int height, unsigned flags) {
    (void)insertAfter;
    pthread_mutex_lock(&lock);
    struct window *w = known(handle);
    BOOL ok = FALSE;
    /* Stacking changes are not carried out by this stand-in, so they are refused. */
    if (w && (!(flags & SWP_NOZORDER) || (flags & ~SWP_KNOWN))) errno = ERROR_NOT_SUPPORTED;
    else if (w) {
        uint32_t values[4], n = 0;
        uint16_t mask = 0;
        if (!(flags & SWP_NOMOVE)) {
            mask |= XCB_CONFIG_WINDOW_X | XCB_CONFIG_WINDOW_Y;
            values[n++] = (uint32_t)left;
            values[n++] = (uint32_t)top;
        }
        if (!(flags & SWP_NOSIZE)) {
            mask |= XCB_CONFIG_WINDOW_WIDTH | XCB_CONFIG_WINDOW_HEIGHT;
            values[n++] = (uint32_t)(width > 0 ? width : 1);
            values[n++] = (uint32_t)(height > 0 ? height : 1);
        }
        ok = !mask || xcb_request_check(x, xcb_configure_window_checked(x, w->id, mask, values)) == NULL;
        if (!ok) errno = ERROR_INVALID_WINDOW_HANDLE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

WINAPI BOOL SetWindowDisplayAffinity(HWND handle, DWORD affinity) {
    pthread_mutex_lock(&lock);
    struct window *w = known(handle);
    BOOL ok = FALSE;
    if (w && ((affinity != WDA_NONE && affinity != WDA_MONITOR && affinity != WDA_EXCLUDEFROMCAPTURE) ||
              topLevel(w->id) != w->id)) errno = ERROR_INVALID_PARAMETER;
    else if (w && ownerProcess(w->id) != (uint32_t)getpid()) errno = ERROR_ACCESS_DENIED;
    else if (w) {
        w->affinity = affinity;
        ok = TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

WINAPI BOOL GetWindowDisplayAffinity(HWND handle, DWORD *affinity) {
    pthread_mutex_lock(&lock);
    struct window *w = known(handle);
    if (w && !affinity) errno = ERROR_INVALID_PARAMETER;
    else if (w) *affinity = w->affinity;
    pthread_mutex_unlock(&lock);
    return w && affinity;
}
