/*
 * Moves locations from the legacy options JSON into the location repository. On a worker thread,
 * doRun reads every "locations/location" element, normalizes its server id and writes id and JSON
 * pairs as one batch. It then posts OptionsWriteAction to the controller thread, which removes the
 * "locations" node from the writable options and only then calls done(). doNeed runs the task only
 * while that array exists, so once the node is removed the import is not repeated.
 */
package yo.host.migration;

import java.util.ArrayList;
import java.util.List;

import app.location.repo.LocationRepository.LocationParcel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import lib.core.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Platform;
import rs.lib.mp.task.ThreadTask;

import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.mp.model.location.LocationIds;

public final class LocationsImportTask extends ThreadTask<Object> {
    public LocationsImportTask() {
    }

    @Override
    protected void doRun() {
        importLocations();
        // The options write and done() run on the controller thread, so the task finishes only
        // after the JSON node is removed there.
        final class OptionsWriteAction extends Lambda implements Function0 {
            @Override
            public Object invoke() {
               writeOptions();

               return Unit.INSTANCE;
            }

            public final void writeOptions() {
                Options write = Options.getWrite();
                // The removal is bracketed by enableModifications and disableModifications on the
                // writable options.
                write.enableModifications();
                Options options = write;
                JsonUtil.remove(options.getJson(), "locations");
                write.invalidate();
                write.disableModifications();
                LocationsImportTask.this.done();
            }

            OptionsWriteAction() {
               super(0);
            }
         }

        Platform.getThreadController().post(new OptionsWriteAction());
    }

    private final void importLocations() {
        try {
            Options read = Options.getRead();
            JSONArray found = JsonUtil.findArray(read.getJson(), "locations/location");
            // doNeed normally rules this out; if the array is absent at this point, the run
            // throws.
            if (found == null) {
                throw new IllegalStateException("Required value was null.");
            } else {
                JSONArray locArray = found;
                List<LocationParcel> batch = new ArrayList<>();
                int i = 0;

                for(int n = locArray.length(); i < n; ++i) {
                    JSONObject el = locArray.getJSONObject(i);
                    // An element whose normalized server id is null is left out of the batch
                    // instead of failing the import.
                    String locationId = LocationIds.normalizeId(JsonUtil.getString(JsonUtil.findObject(el, "server", false), "id"));
                    if (locationId != null) {
                        String jsonString = JsonUtil.stringify(el);
                        batch.add(new LocationParcel(locationId, jsonString));
                    }
                }

                // The whole batch is written in one call, even when it is empty.
                YoRepository.INSTANCE.getLocationRepository().writeParcels(batch);
            }
        } catch (JSONException e) {
            // JSONException is checked; rethrow lets the same exception object propagate from
            // doRun without wrapping.
            throw rethrow(e);
        }
    }

    @Override
    protected boolean doNeed() {
        Options o = Options.getRead();
        return JsonUtil.findArray(o.getJson(), "locations/location") != null;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
