/*
 * Stand-in code shared by commport_lib.c and SensorDll.c: one serial port at a time over POSIX
 * termios, as the handle-less native APIs imply. Hidden, so each library keeps its own port.
 */
#pragma GCC visibility push(hidden)

/* Opens the port raw 8N1 at baud with a read timeout of about a second and drops waiting input.
   Returns 1, or 0 when the port can't be opened. */
int port_open(const char *path, int baud);

/* Reads one frame, the bytes up to and including 0x0D but never more than max.
   Returns how many it read, 0 on a timeout. */
int port_read_frame(char *buf, int max);

/* Closes the port; harmless when none is open. */
void port_close(void);

#pragma GCC visibility pop
