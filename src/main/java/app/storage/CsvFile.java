/*
 * Writes the text and features of a ContentNode tree as CSV rows under smartread on external
 * storage. The text goes to base/<fileName>.csv and the features to feature/<fileName>.csv. The
 * constructor creates the four directories and deletes earlier files of this name, including one
 * under textDir, which nothing here writes. writeTree walks the tree in preorder with an explicit
 * stack and writes one row per node that has non-empty text. Failures are logged, never thrown.
 */
package app.storage;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import text.ContentNode;

public class CsvFile {

    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/smartread";
    public static final String baseDir = rootDir + "/base";
    public static final String featureDir = rootDir + "/feature";
    public static final String textDir = rootDir + "/text";
    public final String fileName;

    public CsvFile(String name) {
        // A null or empty name falls back to "test".
        if (!TextUtils.isEmpty(name))
            fileName = name;
        else
            fileName = "test";
        createDirs();

        deleteOldFiles();
    }

    /**
     * Removes output of an earlier run with the same fileName. delete results are ignored.
     */
    public final void deleteOldFiles() {
        try {
            File baseFile = new File(baseDir + File.separator + fileName + ".csv");
            if (baseFile.exists())
                baseFile.delete();
            File featureFile = new File(featureDir + File.separator + fileName + ".csv");
            if (featureFile.exists())
                featureFile.delete();
            File textFile = new File(textDir + File.separator + fileName + ".csv");
            if (textFile.exists())
                textFile.delete();
        } catch (Exception e) {
            Log.e("CvsFile", "create dirs error");
        }
    }

    /**
     * mkdirs results are ignored. A directory that cannot be made surfaces later as a null writer.
     */
    public final void createDirs() {
        try {
            File root = new File(rootDir);
            if (!root.exists())
                root.mkdirs();
            File base = new File(CsvFile.baseDir);
            if (!base.exists())
                base.mkdirs();
            File feature = new File(featureDir);
            if (!feature.exists())
                feature.mkdirs();
            File text = new File(textDir);
            if (!text.exists())
                text.mkdirs();
        } catch (Exception e) {
            Log.e("CvsFile", "create dirs error, " + e.getMessage());
        }
    }

    public void closeWriter(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e("CvsFile", "close csvWriter error =" + e);
            }
        }
    }

    /**
     * Returns null when the parent is null or anything throws. writeRow then logs and skips each
     * row.
     */
    public BufferedWriter createCsvWriter(String dirPath, String name) {
        BufferedWriter csvWriter = null;
        try {
            File csvFile = new File(dirPath + File.separator + name + ".csv");
            File parent = csvFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
                csvFile.createNewFile();
                // With no open options, newOutputStream truncates an existing file, so each
                // writeTree starts empty.
                csvWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(csvFile.toPath()), StandardCharsets.UTF_8), 1024);
            }
        } catch (Exception e) {
            Log.e("CvsFile", "createCSVFile " + e);
        } finally {
            Log.d("CvsFile", "createCSVFile finally ");
        }
        return csvWriter;
    }

    public void writeTree(ContentNode root) {
        BufferedWriter baseWriter = createCsvWriter(baseDir, fileName);
        BufferedWriter featureWriter = createCsvWriter(featureDir, fileName);
        ArrayList<ContentNode> treeNodes = new ArrayList<>();
        StringBuilder content = new StringBuilder();
        treeNodes.add(root);
        boolean bInit = false;
        // The list acts as a stack: children are pushed last-to-first, so child 0 is popped first.
        // A root with children A and B writes root, then A's whole subtree, then B.
        while (treeNodes.size() > 0) {
            int index = treeNodes.size() - 1;
            ContentNode rootNode = treeNodes.remove(index);
            HashMap<String, Double> features = rootNode.getFeatures();
            String text = rootNode.getText();
            if (text != null && !text.isEmpty()) {
                // Headers come from the first node with text: "text" for base, and "text,k1,k2"
                // from that node's feature keys. Later rows use each node's own values() order, so
                // columns match only when maps share keys and iteration order.
                if (!bInit) {
                    content.append("text");
                    writeRow(baseWriter, content.toString());
                    if (features != null)
                        for (String key : features.keySet()) {
                            content.append(",").append(key);
                        }
                    writeRow(featureWriter, content.toString());
                    bInit = true;
                }
                content.setLength(0);
                content.append(text);
                writeRow(baseWriter, content.toString());
                // With no features, the feature row is the text alone.
                if (features != null)
                    for (Double value : features.values()) {
                        content.append(",").append(value);
                    }
                writeRow(featureWriter, content.toString());
            }
            if (rootNode.getChildCount() > 0) {
                for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
                    treeNodes.add((ContentNode) rootNode.getChildren().get(i));
                }
            }
        }
        // closeWriter ignores null writers, so this is reached even when creation failed.
        closeWriter(baseWriter);
        closeWriter(featureWriter);
    }

    /**
     * Each row is flushed at once, so rows already written reach the file even if closing fails.
     */
    public void writeRow(BufferedWriter writer, String data) {
        if (writer == null || data == null) {
            Log.e("CvsFile", "writeRow csvWriter = null");
            return;
        }
        try {
            writer.write(data);
            writer.newLine();
            writer.flush();
        } catch (Exception e) {
            Log.e("CvsFile", "writeRow.write " + e);
        }
    }
}
