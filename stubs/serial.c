/*
 * Stand-in code shared by commport_lib.c and SensorDll.c: the serial port behind both libraries.
 */
#include <fcntl.h>
#include <sys/syscall.h>
#include <termios.h>
#include <unistd.h>
#include "serial.h"

static int port_fd = -1;

static speed_t speed_of(int baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    default: return B0;
    }
}

int port_open(const char *path, int baud)
{
    struct termios tio;
    speed_t speed = speed_of(baud);

    port_close();
    if (path == NULL || speed == B0)
        return 0;
    /* O_NONBLOCK only so that open does not wait for a carrier */
    port_fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (port_fd < 0)
        return 0;
    if (fcntl(port_fd, F_SETFL, 0) != 0 || tcgetattr(port_fd, &tio) != 0) {
        port_close();
        return 0;
    }
    cfmakeraw(&tio);
    tio.c_cflag &= ~CSTOPB;
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 10;
    if (cfsetispeed(&tio, speed) != 0 || cfsetospeed(&tio, speed) != 0
            || tcsetattr(port_fd, TCSANOW, &tio) != 0) {
        port_close();
        return 0;
    }
    tcflush(port_fd, TCIFLUSH);
    return 1;
}

int port_read_frame(char *buf, int max)
{
    int count = 0;

    /* port_fd is read again for every byte: another thread may close the port meanwhile */
    while (count < max && port_fd >= 0 && read(port_fd, buf + count, 1) == 1) {
        if (buf[count++] == 0x0D)
            break;
    }
    return count;
}

void port_close(void)
{
    int fd = port_fd;

    port_fd = -1;
    /* commport_lib exports a function named close, so the descriptor is closed by the system call */
    if (fd >= 0)
        syscall(SYS_close, fd);
}
