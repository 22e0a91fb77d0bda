// Stand-in for the vendor UI library's screen size (display.ScreenSize), in dp.
package display

data class ScreenSize(val width: Int, val height: Int)
