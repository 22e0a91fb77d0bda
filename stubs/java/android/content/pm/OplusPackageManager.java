// Stand-in for the device's package service extension (android.content.pm.OplusPackageManager), which
// the app reaches by reflection to read the size of, and copy, a document it may not open itself.
// Here it reads and copies the file directly.
package android.content.pm;

import com.oplus.content.IOplusPackageFileObserver;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class OplusPackageManager {
    public static final int COPY_SUCCEEDED = 0;
    public static final int COPY_FAILED = -1;

    public OplusPackageManager() {
    }

    /** The document's size in bytes, -1 when it is not a file. */
    public long getDocumentFileSize(String path) {
        File file = new File(path);
        return file.isFile() ? file.length() : -1;
    }

    /** Copies src to the file dst and tells the observer; true when the copy succeeded. */
    public boolean copyDocumentFile(String src, String dst, IOplusPackageFileObserver observer) {
        int result;
        try {
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
            result = COPY_SUCCEEDED;
        } catch (IOException | SecurityException e) {
            result = COPY_FAILED;
        }
        if (observer != null) {
            observer.onFileCopyEvent(new File(src).getName(), result);
        }
        return result == COPY_SUCCEEDED;
    }
}
