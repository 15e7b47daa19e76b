/*
 * Captures microphone audio for one recording. start() spawns a worker thread that reads 100 ms
 * blocks from AudioRecord and appends them as little-endian PCM after a 44-byte gap, which
 * writeHeader fills once the total size is known. The loop reports onStart, a volume for each
 * non-empty read and a countdown tick for each recorded second. It polls the volatile stopped and
 * cancelled flags, which stop() and cancel() set from other threads. After the loop the worker
 * releases the AudioRecord and calls finish(), which chooses between keeping and deleting the file
 * and sends the one closing callback.
 */
package sdk.optional.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone on its own thread into a WAV file (16 kHz, mono, PCM 16-bit). The length
 * is counted in samples recorded, not wall-clock time. A recording ends by stop() (kept, or
 * deleted with error -1 when shorter than MIN_MILLIS), by cancel() (deleted), or by itself at
 * MAX_MILLIS (onTickFinish, then kept).
 */
public class VoiceRecorder {
    private static final String TAG = "{VoiceMessage}";
    static final int SAMPLE_RATE = 16000;
    static final long MIN_MILLIS = 1000;
    static final long MAX_MILLIS = 60000;

    static final int ERROR_TOO_SHORT = -1;
    static final int ERROR_INIT = -2;
    static final int ERROR_READ = -3;
    static final int ERROR_FILE = -4;

    private static final int HEADER_SIZE = 44;

    private final File file;
    private final VoiceRecorderCallback callback;
    private volatile boolean running;
    private volatile boolean stopped;
    private volatile boolean cancelled;

    VoiceRecorder(File file, VoiceRecorderCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    public synchronized void start() {
        // A second start() while running, or a start() after stop() or cancel(), is ignored. Being
        // synchronized keeps two callers from both seeing running as false.
        if (running || stopped) {
            return;
        }
        running = true;
        // Every callback, including the closing one from finish(), is invoked on this worker
        // thread, not on the thread that called start().
        new Thread(this::record, "voice-recorder").start();
    }

    /**
     * Ends the recording and keeps it.
     */
    public void stop() {
        // Only raises the flag. The loop sees it after its current read returns, so up to one more
        // 100 ms block can still be written and kept.
        stopped = true;
    }

    /**
     * Ends the recording and deletes it.
     */
    public void cancel() {
        // cancelled is written before stopped, so once the loop sees stopped, the cancelled value
        // is already visible to it and to finish().
        cancelled = true;
        stopped = true;
    }

    public boolean isRecording() {
        // Stays true until the worker reaches finish(), which is after the AudioRecord has been
        // released.
        return running;
    }

    private void record() {
        AudioRecord audioRecord = null;
        long samples = 0;
        int error = 0;
        // try-with-resources closes the file before finish() runs, so any delete in finish() acts
        // on a closed file.
        try (RandomAccessFile out = openFile()) {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // 16000 / 10 = 1600 shorts, which is 100 ms of mono audio.
            short[] buffer = new short[SAMPLE_RATE / 10]; // 100 ms a read
            // The buffer size is in bytes, so 1600 samples need 3200. The larger of that and the
            // platform minimum is used.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, buffer.length * 2));
            // Both state checks throw a RuntimeException, which the catch below turns into
            // ERROR_INIT. In that case onStart is not sent.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord is not initialized.");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord did not start.");
            }
            callback.onStart();
            byte[] bytes = new byte[buffer.length * 2];
            // 60000 ms at 16000 Hz is 960000 samples, the hard cap on the recording.
            long maxSamples = MAX_MILLIS * SAMPLE_RATE / 1000;
            long nextTick = SAMPLE_RATE;
            while (!stopped) {
                // Asks only for what is left before the cap. For example, with 959000 samples done
                // it reads 1000 instead of 1600, so a full recording is exactly 60 s.
                int n = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, maxSamples - samples));
                // A negative count is an AudioRecord error code. The header is then skipped and
                // finish() deletes the file.
                if (n < 0) {
                    VoiceLogger.error(TAG, "record read error: %d", n);
                    error = ERROR_READ;
                    break;
                }
                // Writes the low byte and then the high byte, the order WAV data uses. The shift
                // keeps the sign, so -2 (0xFFFE) becomes FE FF.
                for (int i = 0; i < n; i++) {
                    bytes[2 * i] = (byte) buffer[i];
                    bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                }
                out.write(bytes, 0, 2 * n);
                samples += n;
                // An empty read writes nothing and sends no volume event.
                if (n > 0) {
                    callback.onAudioVolume(volume(buffer, n));
                }
                // Sends one tick for each whole second crossed, with the time left. At 16000
                // samples it reports 60000 - 1000 = 59000 ms. The loop catches up if one read
                // crosses several seconds. No tick is sent at the cap itself, where onTickFinish
                // is sent instead.
                for (; samples >= nextTick && samples < maxSamples; nextTick += SAMPLE_RATE) {
                    callback.onTick(MAX_MILLIS - nextTick * 1000 / SAMPLE_RATE);
                }
                // Reaching the cap ends the loop without stop(), and the recording is kept as a
                // normal completion.
                if (samples >= maxSamples) {
                    callback.onTickFinish();
                    break;
                }
            }
            // The header is written only when the data is not discarded for an error or a cancel.
            // The size is 2 bytes per sample, so 1.5 s = 24000 samples = 48000 bytes.
            if (error == 0 && !cancelled) {
                writeHeader(out, samples * 2);
            }
        } catch (IOException e) {
            VoiceLogger.error(TAG, "record file error: %s", e.getMessage());
            error = ERROR_FILE;
        } catch (RuntimeException e) {
            VoiceLogger.error(TAG, "recorder error: %s", e.getMessage());
            error = ERROR_INIT;
        } finally {
            if (audioRecord != null) {
                // stop() throws IllegalStateException on a record that never started, so it is
                // caught here, while release() still runs in every case.
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                    // never started
                }
                audioRecord.release();
            }
        }
        // The duration comes from the sample count with integer division: 15999 samples give 999
        // ms.
        finish(error, samples * 1000 / SAMPLE_RATE);
    }

    /**
     * Sends exactly one closing callback. Cancellation outranks errors, so a cancelled recording
     * reports onCancel even if a read also failed.
     */
    private void finish(int error, long durationMs) {
        running = false;
        // Only a recording that would otherwise be kept is checked for length. 999 ms becomes
        // ERROR_TOO_SHORT, and the file is then deleted below.
        if (error == 0 && !cancelled && durationMs < MIN_MILLIS) {
            error = ERROR_TOO_SHORT;
        }
        if (error != 0 || cancelled) {
            file.delete();
        }
        if (cancelled) {
            callback.onCancel();
        } else if (error != 0) {
            callback.onError(error);
        } else {
            callback.onComplete(file, durationMs);
        }
    }

    /**
     * Empties any earlier file at this path and reserves 44 zero bytes. writeHeader overwrites
     * them at the end, once the data size is known.
     */
    private RandomAccessFile openFile() throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            // If the directory cannot be made, opening the file below throws an IOException, which
            // record() reports as ERROR_FILE.
            dir.mkdirs();
        }
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        out.write(new byte[HEADER_SIZE]);
        return out;
    }

    /**
     * Decibels of the samples' RMS (0 for silence, about 90 at full scale).
     */
    static double volume(short[] buffer, int n) {
        // Squares are summed as doubles: one square can reach 32768² = 1073741824, and 1600 of
        // them would overflow an int or long quickly.
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += (double) buffer[i] * buffer[i];
        }
        double rms = Math.sqrt(sum / n);
        // An RMS of 1 or less is reported as 0. This keeps log10 from giving negative or infinite
        // values for near-silence.
        return rms > 1 ? 20 * Math.log10(rms) : 0;
    }

    /**
     * RandomAccessFile writes big-endian, so each number is byte-reversed into little-endian. The
     * RIFF size is the data size plus the 36 header bytes after that field, so 48000 data bytes
     * give 48036.
     */
    private static void writeHeader(RandomAccessFile out, long dataSize) throws IOException {
        out.seek(0);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
        out.writeBytes("WAVEfmt ");
        // 16 is the length of the fmt chunk for plain PCM.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1)); // PCM
        out.writeShort(Short.reverseBytes((short) 1)); // mono
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        // 16000 samples a second at 2 bytes each is 32000 bytes a second.
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2)); // byte rate
        out.writeShort(Short.reverseBytes((short) 2)); // block align
        out.writeShort(Short.reverseBytes((short) 16)); // bits
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataSize));
    }
}
