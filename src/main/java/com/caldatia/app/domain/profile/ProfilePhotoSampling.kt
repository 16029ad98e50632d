package com.caldatia.app.domain.profile

object ProfilePhotoSampling {

    /**
     * Returns the smallest power-of-two decode sample size that brings both
     * edges within maxEdge, or 1 for non-positive input.
     */
    fun sampleSize(width: Int, height: Int, maxEdge: Int = 1_600): Int {
        if (width <= 0 || height <= 0 || maxEdge <= 0) return 1
        var sample = 1
        // 5000x3000 with a maxEdge of 1600 stops at 4: 5000/2 is 2500, still over, while 5000/4 is
        // 1250.
        while (width / sample > maxEdge || height / sample > maxEdge) {
            sample *= 2
        }
        return sample
    }
}
