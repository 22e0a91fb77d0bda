/*
 * Runs when overlay permission is missing: records two KeyLogTrack events, then shows the dialog
 * for turning on the overlay switch.
 */
package app.prisavan.tracking

import com.coloros.commons.OverlayPermissionDialogManager

object OverlayPermissionAction : () -> Unit {

    override fun invoke() {
        KeyLogTrack.logAnimationStart()
        KeyLogTrack.logMemoryFail("no overlayPermission")
        OverlayPermissionDialogManager.showOpenOverlaySwitchDialog()
    }
}
