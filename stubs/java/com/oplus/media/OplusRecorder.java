// Stand-in for the device's audio recorder (com.oplus.media.OplusRecorder), which can also continue a
// recording in an existing file. It hands on to Android's MediaRecorder (under Robolectric its shadow);
// as that writes no audio here, the file named by setOutputFile is made at prepare and holds, after
// stop, silence of the encoding's bit rate for the time recorded.
package com.oplus.media;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class OplusRecorder {
    public interface OnErrorListener {
        void onError(OplusRecorder recorder, int what, int extra);
    }

    public interface OnInfoListener {
        void onInfo(OplusRecorder recorder, int what, int extra);
    }

    private final MediaRecorder recorder = new MediaRecorder();
    private FileOutputStream expanded;
    private String outputPath;
    private int bitRate;
    private long startedAt;

    public OplusRecorder() {
    }

    public void setAudioSource(int audioSource) {
        recorder.setAudioSource(audioSource);
    }

    public void setOutputFormat(int outputFormat) {
        recorder.setOutputFormat(outputFormat);
    }

    public void setAudioEncoder(int audioEncoder) {
        recorder.setAudioEncoder(audioEncoder);
    }

    public void setAudioSamplingRate(int samplingRate) {
        recorder.setAudioSamplingRate(samplingRate);
    }

    public void setAudioChannels(int channels) {
        recorder.setAudioChannels(channels);
    }

    public void setAudioEncodingBitRate(int bitRate) {
        this.bitRate = bitRate;
        recorder.setAudioEncodingBitRate(bitRate);
    }

    public void setMaxDuration(int maxDurationMs) {
        recorder.setMaxDuration(maxDurationMs);
    }

    public void setOutputFile(String path) {
        outputPath = path;
        recorder.setOutputFile(path);
    }

    /** Records on at the end of an existing file. */
    public void expandFile(String outputFile, int audioEncoder) {
        try {
            closeExpanded();
            expanded = new FileOutputStream(outputFile, true);
            recorder.setOutputFile(expanded.getFD());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot expand " + outputFile, e);
        }
        recorder.setAudioEncoder(audioEncoder);
    }

    /** Records on into an open file (positioned by its owner). */
    public void expandFile(FileDescriptor fd, long offset, long length, int audioEncoder) {
        recorder.setOutputFile(fd);
        recorder.setAudioEncoder(audioEncoder);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        recorder.setOnErrorListener(listener == null ? null : (mr, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnInfoListener(OnInfoListener listener) {
        recorder.setOnInfoListener(listener == null ? null : (mr, what, extra) -> listener.onInfo(this, what, extra));
    }

    public void prepare() throws IOException {
        recorder.prepare();
        if (outputPath != null) {
            new FileOutputStream(outputPath).close();
        }
    }

    public void start() {
        recorder.start();
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        recorder.stop();
        if (outputPath != null && startedAt > 0) {
            long bytes = (long) bitRate / 8 * (SystemClock.elapsedRealtime() - startedAt) / 1000;
            try (FileOutputStream out = new FileOutputStream(outputPath, true)) {
                out.write(new byte[(int) bytes]);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + outputPath, e);
            }
        }
        startedAt = 0;
    }

    public void reset() {
        recorder.reset();
        closeExpanded();
    }

    public void release() {
        recorder.release();
        closeExpanded();
    }

    public int getMaxAmplitude() {
        return recorder.getMaxAmplitude();
    }

    private void closeExpanded() {
        if (expanded != null) {
            try {
                expanded.close();
            } catch (IOException ignored) {
                // the recorder is done with it either way
            }
            expanded = null;
        }
    }
}
