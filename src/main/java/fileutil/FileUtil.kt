package fileutil

import java.io.File
import java.io.IOException

/**
 * Makes the directory and its parents when they are missing; throws when it cannot be made.
 */
fun ensureDirectory(dir: File) {
    if (!dir.isDirectory && !dir.mkdirs()) {
        throw IOException("cannot create directory ${dir.path}")
    }
}
