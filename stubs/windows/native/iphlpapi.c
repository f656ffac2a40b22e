/*
 * Windows host stand-in, Iphlpapi: the network connectivity hint, read from this host's state.
 * A default route on an interface other than loopback counts as internet access, an interface up
 * without one as local access, and neither as no connectivity. The cost is unrestricted.
 */
#include "win32.h"

#include <dirent.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    int ConnectivityLevel; /* 1 none, 2 local access, 3 internet access */
    int ConnectivityCost;  /* 1 unrestricted */
    BYTE ApproachingDataLimit, OverDataLimit, Roaming;
} NL_NETWORK_CONNECTIVITY_HINT;

/* True when table has a default route that is up on an interface other than lo. */
static int defaultRoute(const char *table, int ipv6) {
    FILE *f = fopen(table, "r");
    char line[512], iface[64], destination[64];
    unsigned flags, prefix = 0;
    int found = 0;
    while (f && !found && fgets(line, sizeof line, f)) {
        int fields = ipv6 ? sscanf(line, "%63s %x %*s %*s %*s %*s %*s %*s %x %63s", destination, &prefix, &flags, iface)
                          : sscanf(line, "%63s %63s %*s %x %*s %*s %*s %x", iface, destination, &flags, &prefix);
        found = fields == 4 && prefix == 0 && (flags & 0x1) && strcmp(iface, "lo") != 0 &&
                strspn(destination, "0") == strlen(destination);
    }
    if (f) fclose(f);
    return found;
}

static int interfaceUp(void) {
    DIR *dir = opendir("/sys/class/net");
    struct dirent *entry;
    char path[512], state[16];
    int up = 0;
    while (dir && !up && (entry = readdir(dir))) {
        if (entry->d_name[0] == '.' || strcmp(entry->d_name, "lo") == 0) continue;
        snprintf(path, sizeof path, "/sys/class/net/%s/operstate", entry->d_name);
        FILE *f = fopen(path, "r");
        up = f && fgets(state, sizeof state, f) && strncmp(state, "up", 2) == 0;
        if (f) fclose(f);
    }
    if (dir) closedir(dir);
    return up;
}

WINAPI DWORD GetNetworkConnectivityHint(NL_NETWORK_CONNECTIVITY_HINT *hint) {
    if (!hint) return ERROR_INVALID_PARAMETER;
    memset(hint, 0, sizeof *hint);
    hint->ConnectivityLevel = defaultRoute("/proc/net/route", 0) || defaultRoute("/proc/net/ipv6_route", 1) ? 3
                              : interfaceUp() ? 2 : 1;
    hint->ConnectivityCost = 1;
    return 0;
}
