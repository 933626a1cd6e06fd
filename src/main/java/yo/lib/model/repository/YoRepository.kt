/*
 * One shared instance of each of the three stores, created when the object is first used.
 */
package yo.lib.model.repository

import app.location.repo.LocationRepository
import yo.lib.model.appdata.AppdataRepository

/**
 * The app's stores.
 */
object YoRepository {
    val appDataRepository = AppdataRepository()
    val locationRepository = LocationRepository()
    val landscapeRepository = LandscapeRepository()
}
