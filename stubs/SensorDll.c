/*
 * Stand-in for SensorDll.dll, the DJ scale's SDK that DjScaleWrapper.ScaleDll binds through JNA.
 * Built for this machine as an ELF shared object under the same name. A weight is the text of one
 * frame from the scale, trimmed. Only the members that the module calls are here.
 */
#include "serial.h"

#define FRAME_MAX 64

static char frame[FRAME_MAX + 1];

/* Opens the port and accepts it only when a whole frame arrives within the timeout */
int __Open(const char *comname, int baudRate)
{
    int count;

    if (!port_open(comname, baudRate))
        return 0;
    count = port_read_frame(frame, FRAME_MAX);
    if (count > 0 && frame[count - 1] == 0x0D)
        return 1;
    port_close();
    return 0;
}

/* The next frame's text without spaces and control characters at its ends; "" on a timeout */
const char *__GetWeight(void)
{
    int end = port_read_frame(frame, FRAME_MAX);
    int start = 0;

    while (end > start && (unsigned char)frame[end - 1] <= ' ')
        end--;
    while (start < end && (unsigned char)frame[start] <= ' ')
        start++;
    frame[end] = '\0';
    return frame + start;
}

int __Close(void)
{
    port_close();
    return 1;
}
