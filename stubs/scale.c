/*
 * A simulated scale, a plain stand-in for the device on the serial port. It opens a
 * pseudo-terminal, links its slave at PATH and sends one frame every 100 ms, cycling through the
 * weights given; given none it stays silent, a port with no scale. It stops on SIGTERM or SIGINT
 * and removes its link.
 *
 * Usage: scale PATH [WEIGHT...]
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

/* The frame that DhScaleWrapper reads: the weight right-aligned in the first 5 bytes, then
   filler, byte 20 = 0x0A and byte 21 = 0x0D */
#define FRAME_SIZE 22
/* Unread bytes past which frames are skipped, well within the terminal's input buffer */
#define UNREAD_MAX 2048

static volatile sig_atomic_t running = 1;

static void stop(int sig)
{
    (void)sig;
    running = 0;
}

int main(int argc, char **argv)
{
    struct timespec tick = { 0, 100 * 1000 * 1000 };
    struct termios tio;
    char frame[FRAME_SIZE], weight[6];
    int master, slave, unread, next = 2;

    if (argc < 2) {
        fprintf(stderr, "usage: %s PATH [WEIGHT...]\n", argv[0]);
        return 2;
    }
    master = posix_openpt(O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0) {
        perror("pseudo-terminal");
        return 1;
    }
    /* Holding the slave open keeps the master writable while nobody reads, and lets us count
       the bytes waiting unread */
    slave = open(ptsname(master), O_RDWR | O_NOCTTY);
    if (slave < 0 || tcgetattr(slave, &tio) != 0) {
        perror("pseudo-terminal");
        return 1;
    }
    cfmakeraw(&tio);
    tcsetattr(slave, TCSANOW, &tio);
    if (symlink(ptsname(master), argv[1]) != 0) {
        perror(argv[1]);
        return 1;
    }
    signal(SIGTERM, stop);
    signal(SIGINT, stop);
    while (running) {
        if (argc > 2) {
            if (ioctl(slave, FIONREAD, &unread) == 0 && unread <= UNREAD_MAX) {
                memset(frame, ' ', FRAME_SIZE);
                snprintf(weight, sizeof weight, "%5.5s", argv[next]);
                memcpy(frame, weight, 5);
                frame[20] = 0x0A;
                frame[21] = 0x0D;
                if (write(master, frame, FRAME_SIZE) < 0)
                    perror("write");
            }
            next = next + 1 < argc ? next + 1 : 2;
        }
        nanosleep(&tick, NULL);
    }
    unlink(argv[1]);
    return 0;
}
