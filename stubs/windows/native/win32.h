/*
 * Windows host stand-in: the Win32 types, error codes and shared helpers of the C library that
 * answers the client's JNA calls on Linux. Built by stubs/windows/run into build/libwinstub.so and
 * linked there under each DLL name the client loads. WCHAR is this host's wchar_t, as JNA passes
 * WString and char[] fields natively. Failures set errno, which JNA reads as the last error.
 */
#ifndef WINSTUB_WIN32_H
#define WINSTUB_WIN32_H

#include <stdint.h>
#include <stddef.h>
#include <wchar.h>

#define WINAPI __attribute__((visibility("default")))

typedef int BOOL;
typedef uint32_t DWORD;
typedef int32_t LONG;
typedef int64_t LONG_PTR;
typedef int32_t HRESULT;
typedef uint8_t BYTE;
typedef wchar_t WCHAR;
typedef void *HWND;
typedef void *HLOCAL;

#define TRUE 1
#define FALSE 0

#define ERROR_INVALID_HANDLE 6
#define ERROR_NOT_ENOUGH_MEMORY 8
#define ERROR_INVALID_DATA 13
#define ERROR_NOT_SUPPORTED 50
#define ERROR_INVALID_PARAMETER 87
#define ERROR_INSUFFICIENT_BUFFER 122
#define ERROR_FILE_NOT_FOUND 2
#define ERROR_ACCESS_DENIED 5
#define ERROR_INVALID_WINDOW_HANDLE 1400
#define ERROR_INVALID_INDEX 1413

typedef struct {
    DWORD cbData;
    BYTE *pbData;
} DATA_BLOB;

/* Fixed memory that LocalFree releases; other pointers are refused by LocalFree. */
HLOCAL LocalAlloc(unsigned flags, size_t bytes);
HLOCAL LocalFree(HLOCAL memory);

#endif
