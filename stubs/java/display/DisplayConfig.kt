// Stand-in for the vendor UI library's display states (display.DisplayConfig.DisplayStatus).
package display

object DisplayConfig {
    enum class DisplayStatus { UNKNOWN, FOLD, UNFOLDING, UNFOLD }
}
