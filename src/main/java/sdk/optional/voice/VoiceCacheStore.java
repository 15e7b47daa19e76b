package sdk.optional.voice;

import com.bytedance.ttgame.framework.module.network.AppExecutors;
import com.bytedance.ttgame.module.voice.api.VoiceMessageConfig;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The voices that play with no request: recordings this device uploaded, and downloads younger
 * than the config's expire time. Older files in the store are deleted off the main thread.
 */
public class VoiceCacheStore {
    private final String storePath;
    private final long expireMillis;

    // uploaded voice id -> the local voice id it was uploaded from
    private final Map<String, String> uploaded = new ConcurrentHashMap<>();

    public VoiceCacheStore(VoiceMessageConfig config, AppExecutors executors) {
        storePath = config.getVoiceStorePath();
        // For example, an expire time of 7 with the unit DAYS gives 604800000 ms.
        expireMillis = config.getUnit().toMillis(config.getExpireTime());
        // The cleanup runs once per store on the disk executor, so the constructor does not wait
        // for it.
        executors.diskIO().execute(this::deleteExpired);
    }

    public void put(String localId, String uploadedId) {
        // Entries are keyed by the uploaded id, because that is the id get() is asked for.
        uploaded.put(uploadedId, localId);
    }

    public void remove(String localId) {
        // This removes a single entry whose value is that local id.
        uploaded.values().remove(localId);
    }

    public boolean contains(String voiceId) {
        return get(voiceId) != null;
    }

    /**
     * A recording is returned whatever its age. A download is returned only while it is not
     * expired.
     */
    public File get(String voiceId) {
        String localId = uploaded.get(voiceId);
        if (localId != null) {
            File recorded = VoiceFiles.getRecordFile(storePath, localId);
            if (recorded.isFile()) {
                return recorded;
            }
        }
        File downloaded = VoiceFiles.getDownloadFile(storePath, voiceId);
        return downloaded.isFile() && !isExpired(downloaded) ? downloaded : null;
    }

    private boolean isExpired(File file) {
        // The comparison is strict: a file exactly expireMillis old still counts as fresh.
        return System.currentTimeMillis() - file.lastModified() > expireMillis;
    }

    private void deleteExpired() {
        // listFiles returns null when the path is missing or is not a directory; then there is
        // nothing to delete.
        File[] files = new File(storePath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isExpired(file) && file.delete()) {
                    VoiceLogger.log("{VoiceMessage}", "expired voice deleted: %s", file.getName());
                }
            }
        }
    }
}
