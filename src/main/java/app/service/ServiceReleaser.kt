package app.service

import camera.CollectUIManager

object ServiceReleaser {
    /**
     * Called when the card host starts: registers the CollectUIManager singleton for the collect
     * events (its registerListeners, which nothing else calls); this object keeps no state.
     */
    fun release() {
        CollectUIManager.getInstance().registerListeners()
    }
}
