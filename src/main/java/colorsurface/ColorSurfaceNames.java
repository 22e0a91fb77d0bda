/*
 * Supplies one fixed, fully qualified class name, returned typed as Object.
 */
package colorsurface;

public class ColorSurfaceNames {
   public static Object getClassName() {
      return "com.color.view.ColorSurfaceControl";
   }
}
