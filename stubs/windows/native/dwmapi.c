/*
 * Windows host stand-in, Dwmapi: desktop composition, which Windows 8 and later always keep on.
 */
#include "win32.h"

#define S_OK 0
#define E_INVALIDARG ((HRESULT)0x80070057)

WINAPI HRESULT DwmIsCompositionEnabled(BOOL *enabled) {
    if (!enabled) return E_INVALIDARG;
    *enabled = TRUE;
    return S_OK;
}
