// Stand-in for Firebase Remote Config. What the console would serve is read from a local JSON file
// of key/value string pairs, named by the system property remote.config.file or, when that is
// unset, the environment variable REMOTE_CONFIG_FILE. fetch reads the file; activation makes the
// fetched values the ones getString returns.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private Map<String, String> fetched;
    private Map<String, String> activated = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads the file on every call; the interval the app passes is not used.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        String path = System.getProperty("remote.config.file");
        if (path == null) {
            path = System.getenv("REMOTE_CONFIG_FILE");
        }
        if (path == null) {
            return Tasks.forException(new IllegalStateException(
                    "neither remote.config.file nor REMOTE_CONFIG_FILE is set"));
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            fetched = values;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetch = fetch(0);
        if (!fetch.isSuccessful()) {
            return Tasks.forException(fetch.getException());
        }
        activated = fetched;
        // Always true here, whereas Firebase gives false when the fetched values were already
        // active.
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = activated.get(key);
        return value == null ? "" : value;
    }
}
