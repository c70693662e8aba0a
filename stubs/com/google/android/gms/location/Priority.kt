// Stand-in for Google Play services' fused location provider: the priority that MainActivity asks for.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
