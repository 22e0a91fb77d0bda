package app.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ModelUtils {
    /**
     * True only for an existing regular file; a directory at the path gives false.
     */
    public static boolean fileExists(String filePath) {
        File checkFile = new File(filePath);
        return checkFile.exists() && checkFile.isFile();
    }

    /**
     * 将 assets 中的文件复制到应用的 files 目录
     **/
    public static void copyAssetToFiles(Context context, String modelFileName) {
        // Any file with the same name in getFilesDir() is overwritten. On IOException the error is
        // logged and the target file is removed, so no partly written file remains.
        File outFile = new File(context.getFilesDir(), modelFileName);
        try (InputStream is = context.getAssets().open(modelFileName);
             FileOutputStream fos = new FileOutputStream(outFile)) {
            Log.i("Model_Utils", "copyAssert2Data");
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((byteCount = is.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (IOException e) {
            Log.e("Model_Utils", "err " + e.getMessage());
            if (!outFile.delete()) {
                Log.e("Model_Utils", "could not delete " + outFile.getPath());
            }
        }
    }
}
