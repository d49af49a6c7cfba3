/*
 * Part of the host stand-in (see HostLauncher): the microphone. As on a device, an AudioRecord
 * delivers its 16-bit samples (silence here) in real time: a read returns only once the sample
 * rate has filled the buffer since recording started.
 */
package host;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

@Implements(AudioRecord.class)
public class HostAudioRecord {
    @RealObject
    AudioRecord record;
    long startedNanos, delivered;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 25 * channelCount * 2; // 40 ms
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startedNanos = System.nanoTime();
        delivered = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean isBlocking) throws InterruptedException {
        long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * 2;
        long waitNanos = startedNanos + (delivered + size) * 1000000000L / bytesPerSecond - System.nanoTime();
        if (waitNanos > 0)
            Thread.sleep(waitNanos / 1000000, (int) (waitNanos % 1000000));
        Arrays.fill(data, offset, offset + size, (byte) 0);
        delivered += size;
        return size;
    }
}
