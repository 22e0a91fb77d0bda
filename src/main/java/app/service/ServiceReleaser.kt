package app.service

import camera.CollectUIManager

object ServiceReleaser {
    /**
     * Releases the CollectUIManager singleton; this object keeps no state of its own.
     */
    fun release() {
        CollectUIManager.getInstance().release()
    }
}
