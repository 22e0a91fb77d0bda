/*
 * Holds an immutable named, indexed shape path with a hidden flag, and as a ContentFactory builds
 * a ShapeContent from the drawable, the trim style and itself.
 */
package shape;

import com.oplus.anim.a_2;
import com.oplus.anim.o_2;
import l9.DrawingContent;
import l9.ShapeContent;
import p9.ShapeData;
import r9.ShapeStyle;

public class ShapePath implements ContentFactory {
    public final String name;
    public final int index;
    public final ShapeData path;
    public final boolean hidden;

    public ShapePath(String name2, int index2, ShapeData path2, boolean hidden2) {
        this.name = name2;
        this.index = index2;
        this.path = path2;
        this.hidden = hidden2;
    }

    @Override
    public DrawingContent createContent(o_2 drawable, a_2 layer, ShapeStyle shapeTrimPath) {
        // The layer argument is not passed on; ShapeContent gets only the drawable, the style and
        // this path.
        return new ShapeContent(drawable, shapeTrimPath, this);
    }

    public String getName() {
        return this.name;
    }

    public ShapeData getPath() {
        return this.path;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    @Override // java.lang.Object
    public String toString() {
        // The path and hidden flag are left out of the string.
        return "ShapePath{name=" + this.name + ", index=" + this.index + '}';
    }
}
