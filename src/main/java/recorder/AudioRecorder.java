/*
 * Wraps the superclass recorder as a RecorderController that the constructor configures for one of
 * three microphone output formats, recording the matching file extension and MIME type. A volatile
 * prepared flag gates getMaxAmplitude so amplitude is read only once a source or file is set.
 * Setting an audio source or calling expandFile raises the flag; stop and reset clear it. A
 * SimpleTimer runs alongside: start starts it, and stop stops it and then calls reset, which also
 * clears it.
 */
package recorder;

import android.media.MediaRecorder;

import com.oplus.media.OplusRecorder;

import java.io.FileDescriptor;

import media.recorder.RecorderController;
import media.recorder.RecorderErrorListener;
import media.recorder.RecorderInfoListener;
import media.recorder.SimpleTimer;

/**
 * 录音工具
 */

public class AudioRecorder extends OplusRecorder implements RecorderController {

    /**
     * Filled by whichever configure method the constructor picks. Because the switch has a default
     * branch, one always runs.
     */
    public String fileExtension = "";
    public String mimeType = "";
    //已设置音频源或已扩展文件时才读取振幅
    public volatile boolean prepared = false;
    /**
     * Started in start, stopped in stop and cleared in reset.
     */
    public SimpleTimer meter = new SimpleTimer();


    @Override
    public void expandFile(String outputFile,int audioEncoder){
        // The flag is raised before delegating, so amplitude reads are allowed while the
        // superclass works with the file.
        prepared = true;
        super.expandFile(outputFile,audioEncoder);
    }

    @Override
    public void expandFile(FileDescriptor fd, long offset, long length, int audioEncoder) {
        prepared = true;
        super.expandFile(fd,offset,length,audioEncoder);
    }


    /**
     * @param format 输出格式
     */
    public AudioRecorder(int format) {
        // AMR_NB selects AMR, 11 selects WAV, and 9 or any other value falls through to MP3. An
        // unrecognised format still yields a configured recorder.
        switch (format){
            case MediaRecorder.OutputFormat.AMR_NB:
                configureAmr();
                break;
            case 11:
                configureWav();
                break;
            case 9:
            default:
                configureMp3();
                break;
        }
    }

    /**
     * This calls the overridden setAudioSource, which sets prepared to true. Field initializers
     * have already run by then, so a freshly built recorder reports amplitude.
     */
    private void configureAmr() {
        //设置音频源
        setAudioSource(MediaRecorder.AudioSource.MIC);
        //输出格式设置
        setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        //音频编码格式设置
        setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        fileExtension = ".amr";
        mimeType = "audio/amr";
    }

    private void configureMp3() {
        //设置音频源
        setAudioSource(MediaRecorder.AudioSource.MIC);
        //设置音频采样率
        setAudioSamplingRate(48000);
        //设置音频通道
        setAudioChannels(2);
        //输出格式设置
        setOutputFormat(9);
        //音频编码格式设置
        setAudioEncoder(6);
        //设置音频编码比特率
        setAudioEncodingBitRate(320000);
        fileExtension = ".mp3";
        mimeType = "audio/mpeg";
    }

    private void configureWav() {
        //设置音频源
        setAudioSource(MediaRecorder.AudioSource.MIC);
        //输出格式设置
        setOutputFormat(11);
        //设置音频采样率
        setAudioSamplingRate(48000);
        //设置音频通道
        setAudioChannels(2);
        //音频编码格式设置
        setAudioEncoder(8);
        fileExtension = ".wav";
        mimeType = "audio/x-wav";

    }


    /**
     * @return 文件扩展名
     */
    @Override
    public String getOutputFile() {
        // Returns only the extension chosen at construction, such as ".mp3", not a path.
        return fileExtension;
    }

    /**
     * 录音错误监听
     */
    @Override
    public void setOnErrorListener(final RecorderErrorListener listener) {

        super.setOnErrorListener(listener);

    }

    /**
     * 录音信息监听
     */
    @Override
    public void setOnInfoListener(final RecorderInfoListener listener) {
        super.setOnInfoListener(listener);

    }

    /**
     * @return 振幅
     */
    @Override
    public int getMaxAmplitude() {
        // Returns 0 without asking the superclass while no source or file is set, for example
        // after stop or reset.
        if (prepared) {
            return super.getMaxAmplitude();
        }
        return 0;
    }

    @Override
    public void reset() {
        meter.reset();
        prepared = false;
        super.reset();
    }

    @Override
    public void setAudioSource(int audioSource) {
        super.setAudioSource(audioSource);
        prepared = true;
    }

    @Override
    public void start() {
        super.start();
        meter.start();
    }

    @Override
    public void stop() {
        // prepared is cleared first, so concurrent amplitude reads stop reaching the superclass.
        // The closing reset call also clears the timer and runs the superclass reset.
        prepared = false;
        super.stop();
        meter.stop();
        reset();
    }

}
