/*
 * Mirrors the flags of LandscapeInfoCollection in landscapes.json under the app's files directory.
 * readFromDatabase copies the file into the collection and adds infos for ids it lacks. After
 * startModelListening, each collection change rewrites the whole file from the collection.
 */
package yo.lib.model.repository;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kit.android.AppContext;
import rs.lib.mp.storage.Storage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * Keeps what the user saw of each landscape (new, notified, to download again) in a file,
 * {"id": {"new", "notified", "redownload"}}.
 */
public final class LandscapeRepository {
    /**
     * Created on first use, so the Android context is needed only once a read or write happens.
     */
    private Storage storage;

    private Storage storage() {
        if (storage == null) {
            storage = new Storage(new File(AppContext.getInstance().getContext().getFilesDir(), "landscapes.json"));
        }
        return storage;
    }

    public void readFromDatabase() {
        String text = storage().read();
        // A null read leaves the collection as it is.
        if (text == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject item = json.getJSONObject(id);
                LandscapeInfo info = LandscapeInfoCollection.get(id);
                // Ids found only in the file get a fresh info in the collection.
                if (info == null) {
                    info = new LandscapeInfo(id);
                    LandscapeInfoCollection.put(info);
                }
                info.setNew(item.optBoolean("new"));
                // A missing "notified" defaults to true while the others default to false, so an
                // entry {"new": true} is never offered by findLandscapesToNotifyAbout.
                info.setNotified(item.optBoolean("notified", true));
                info.setRedownloadPending(item.optBoolean("redownload"));
            }
        } catch (JSONException e) {
            // Entries handled before the broken one stay applied.
            throw new IllegalStateException(e);
        }
    }

    public void startModelListening() {
        LandscapeInfoCollection.onChange.add(e -> write());
    }

    private void write() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, LandscapeInfo> entry : LandscapeInfoCollection.getAll().entrySet()) {
                LandscapeInfo info = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("new", info.isNew()).put("notified", info.isNotified())
                        .put("redownload", info.isRedownloadPending()));
            }
            storage().write(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
