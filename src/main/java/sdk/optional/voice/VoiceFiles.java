package sdk.optional.voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Where voices are kept: recordings as {id}.wav and downloads as download_{id}.wav in the store
 * path.
 */
public class VoiceFiles {
    private static final String SUFFIX = ".wav";

    public static String generateVoiceId() {
        // The id is 32 hexadecimal characters with no dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getVoiceDir(String folder) {
        File dir = new File(folder);
        // The result of mkdirs is ignored: a directory that already exists is fine.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getFileName(String voiceId) {
        return voiceId + SUFFIX;
    }

    /**
     * The recorder's file of a voice id; an id that is itself a file's path names that file.
     */
    public static File getRecordFile(String storePath, String voiceId) {
        File file = new File(voiceId);
        return file.isFile() ? file : new File(getVoiceDir(storePath), getFileName(voiceId));
    }

    public static File getDownloadFile(String storePath, String voiceId) {
        // Every character other than a letter, digit, '_', '.' or '-' becomes '_'. For example,
        // "a/b c" gives "download_a_b_c.wav", which keeps the file inside the store directory.
        return new File(getVoiceDir(storePath), "download_" + voiceId.replaceAll("[^\\w.-]", "_") + SUFFIX);
    }

    /**
     * Copies the stream into the file and closes it; on failure no partial file is left.
     */
    public static boolean saveToFile(InputStream in, File file) {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            VoiceLogger.error("{VoiceMessage}", "save voice file error: %s", e.getMessage());
            // The partly written file is removed, so that a later isFile() check does not find it.
            file.delete();
            return false;
        }
    }
}
