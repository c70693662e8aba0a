// Stand-in for Google Play services' fused location provider: the current location is the newest
// fix that the platform's enabled providers know, null when there is none, and a failed task when
// the platform refuses.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(private val context: Context) {
    /**
     * priority and cancellationToken are ignored here, unlike Play services.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            Tasks.forResult(
                manager.getProviders(true)
                    .mapNotNull { manager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            )
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }
    }
}
