/*
 * Plays a WAV file on a new thread started for each play() call. playFile parses the RIFF chunks
 * up to "data", and playData streams the samples into an AudioTrack, then waits for the track to
 * finish. The stopped and track fields are shared between stop(), called from another thread, and
 * the playing thread. Each playback ends in exactly one callback: onError, onStop or onComplete.
 */
package sdk.optional.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays one WAV file (PCM 8 or 16 bit, mono or stereo) with an AudioTrack on its own thread, in
 * the file's own format.
 */
public class VoicePlayer {
    private static final String TAG = "{VoiceMessage}";
    /**
     * Negative codes passed to callback.onError: unreadable file, unsupported format, audio track
     * failure.
     */
    static final int ERROR_FILE = -1;
    static final int ERROR_FORMAT = -2;
    static final int ERROR_TRACK = -3;

    private final int playMode;
    private final VoicePlayerCallback callback;
    /**
     * Never reset, so once stop() has run, a later play on this player ends with onStop and plays
     * no sound.
     */
    private volatile boolean stopped;
    /**
     * Set only while playData owns the track, so stop() can reach it from another thread.
     */
    private volatile AudioTrack track;

    VoicePlayer(int playMode, VoicePlayerCallback callback) {
        this.playMode = playMode;
        this.callback = callback;
    }

    public void play(Context context, File file) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Chooses earpiece or speaker on the calling thread, before playback starts.
            audioManager.setSpeakerphoneOn(playMode == VoiceMessageConfig.PLAY_MODE_SPEAKERPHONE);
        }
        new Thread(() -> playFile(file), "voice-player").start();
    }

    public void stop() {
        stopped = true;
        AudioTrack t = track;
        if (t != null) {
            try {
                t.stop(); // also ends a blocked write
                t.flush();
            } catch (IllegalStateException ignored) {
                // already released by the playing thread
            }
        }
    }

    private void playFile(File file) {
        int error = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // RIFF header: "RIFF" size "WAVE", then chunks up to "data"
            if (!"RIFF".equals(readId(in)) || in.skipBytes(4) != 4 || !"WAVE".equals(readId(in))) {
                throw new IllegalArgumentException("not a WAV file.");
            }
            int channels = 0;
            int sampleRate = 0;
            int bits = 0;
            String id;
            long size;
            // A file that ends before a "data" chunk throws EOFException, which is reported as
            // ERROR_FILE.
            while (!"data".equals(id = readId(in))) {
                // WAV sizes are little-endian, and DataInputStream reads big-endian. For example,
                // bytes 10 00 00 00 read as 0x10000000; reversed, that is 16, then masked to an
                // unsigned long.
                size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                if ("fmt ".equals(id)) {
                    // Format tag 1 is uncompressed PCM in the WAV standard; any other tag is
                    // rejected.
                    if (Short.reverseBytes(in.readShort()) != 1) {
                        throw new IllegalArgumentException("not PCM.");
                    }
                    channels = Short.reverseBytes(in.readShort());
                    sampleRate = Integer.reverseBytes(in.readInt());
                    in.skipBytes(6); // byte rate, block align
                    bits = Short.reverseBytes(in.readShort());
                    // The 16 bytes just read (2+2+4+6+2) are taken off, so only extension bytes of
                    // the fmt chunk are skipped.
                    size -= 16;
                }
                // Chunks are padded to even length: a size of 17 skips 18 bytes.
                skipFully(in, size + (size & 1));
            }
            long dataSize = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            // Checked only after "data" is found, so a file with no fmt chunk leaves channels at 0
            // and fails here.
            if (channels < 1 || channels > 2 || (bits != 8 && bits != 16) || sampleRate <= 0) {
                throw new IllegalArgumentException("unsupported format.");
            }
            error = playData(in, dataSize, sampleRate, channels, bits);
        } catch (IOException e) {
            VoiceLogger.error(TAG, "read voice file error: %s", e.getMessage());
            error = ERROR_FILE;
        } catch (IllegalArgumentException e) {
            VoiceLogger.error(TAG, "voice file format error: %s", e.getMessage());
            error = ERROR_FORMAT;
        }
        // An error wins over stop, and stop wins over completion.
        if (error != 0) {
            callback.onError(error);
        } else if (stopped) {
            callback.onStop();
        } else {
            callback.onComplete();
        }
    }

    private int playData(InputStream in, long dataSize, int sampleRate, int channels, int bits)
            throws IOException {
        int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Bytes per frame: 4 for 16-bit stereo, 1 for 8-bit mono.
        int frameSize = channels * bits / 8;
        // At least 4096 bytes, even where the device's minimum is smaller.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding), 4096);
        AudioTrack t = null;
        try {
            t = new AudioTrack(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                    new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(encoding)
                            .setChannelMask(channelMask).build(),
                    bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                return ERROR_TRACK;
            }
            // Published before stopped is checked, so a stop() either sets the flag before this
            // check or finds the track to stop.
            track = t;
            if (stopped) {
                return 0;
            }
            t.play();
            callback.onStart();
            // Rounded down to whole frames: 4098 bytes with 4-byte frames gives 4096.
            byte[] buffer = new byte[bufferSize - bufferSize % frameSize];
            long frames = 0;
            int n;
            while (!stopped && dataSize > 0
                    && (n = in.read(buffer, 0, (int) Math.min(buffer.length, dataSize))) > 0) {
                dataSize -= n;
                n -= n % frameSize; // a partial frame at the end is dropped
                // A negative write caused by stop() is not an error; the loop then ends on the
                // flag.
                if (t.write(buffer, 0, n) < 0 && !stopped) {
                    return ERROR_TRACK;
                }
                frames += n / frameSize;
            }
            // wait until the written frames have been played; give up if the track stalls
            long lastMove = System.currentTimeMillis();
            int played = 0;
            // The playback head counts frames. The loop returns once it reaches the number
            // written, or once it has not moved for a second.
            while (!stopped && played < frames && System.currentTimeMillis() - lastMove < 1000) {
                int head = t.getPlaybackHeadPosition();
                if (head != played) {
                    played = head;
                    lastMove = System.currentTimeMillis();
                }
                sleep(10);
            }
            return 0;
        } catch (RuntimeException e) {
            VoiceLogger.error(TAG, "audio track error: %s", e.getMessage());
            return ERROR_TRACK;
        } finally {
            // Cleared before release, so a later stop() skips the track; a stop() racing with
            // release is caught by its IllegalStateException handler.
            track = null;
            if (t != null) {
                t.release();
            }
        }
    }

    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    /**
     * skip may move less than asked, so it repeats; a skip of zero or less is taken as the end of
     * the file.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                throw new IOException("unexpected end of file.");
            }
            n -= skipped;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait loop still ends through its own checks.
            Thread.currentThread().interrupt();
        }
    }
}
