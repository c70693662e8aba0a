// Stand-in for Google Play services' fused location provider, which forwards to a Play services
// app that no machine here has: it answers from the platform's own LocationManager instead.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
