/*
 * Windows host stand-in, libvlc.dll: the library JNA loads for the engine folder's libvlc.dll on
 * this host (found through the launcher's classpath, as the PE stub there cannot be loaded). Built
 * by stubs/windows/run with Debian's libvlc.so.5 as its needed library, so a symbol lookup in it
 * finds this file's function first and every other libvlc_ export in libvlc.so.5. libVLC for
 * Linux takes the video window as an X11 window id; the HWND the client hands over is what JNA
 * returns for the canvas on this host, which is that X11 window id.
 */
#include <stdint.h>

typedef struct libvlc_media_player_t libvlc_media_player_t;

void libvlc_media_player_set_xwindow(libvlc_media_player_t *player, uint32_t drawable);

__attribute__((visibility("default")))
void libvlc_media_player_set_hwnd(libvlc_media_player_t *player, void *window) {
    libvlc_media_player_set_xwindow(player, (uint32_t)(uintptr_t)window);
}
