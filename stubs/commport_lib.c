/*
 * Stand-in for commport_lib.dll, the native serial-port library that CNativeCommPort.CommPort binds
 * through JNA. Built for this machine as an ELF shared object under the same name. The ports it
 * finds are the entries of the folder named by the environment variable COMMPORT_DIR.
 * Only the members that the module calls are here.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "serial.h"

/* The callers pass no length; their smallest buffer is 64 bytes */
#define FRAME_MAX 64

static char *ports;

static int is_port(const struct dirent *entry)
{
    return strcmp(entry->d_name, ".") != 0 && strcmp(entry->d_name, "..") != 0;
}

/* A JSON array of the ports found, as full paths sorted by name */
const char *findAvailablePort(void)
{
    const char *dir = getenv("COMMPORT_DIR");
    struct dirent **entries;
    int count = dir == NULL ? -1 : scandir(dir, &entries, is_port, alphasort);
    size_t size;
    FILE *out;

    free(ports);
    out = open_memstream(&ports, &size);
    fputc('[', out);
    for (int i = 0; i < count; i++) {
        fprintf(out, "%s\"%s/%s\"", i == 0 ? "" : ",", dir, entries[i]->d_name);
        free(entries[i]);
    }
    if (count >= 0)
        free(entries);
    fputc(']', out);
    fclose(out);
    return ports;
}

int init(const char *portName, int baudRate)
{
    return port_open(portName, baudRate);
}

int receiveData(char *readBuff)
{
    return readBuff == NULL ? 0 : port_read_frame(readBuff, FRAME_MAX);
}

void close(void)
{
    port_close();
}
