/*
 * Captures microphone audio as 16-bit mono PCM at 44100 Hz and feeds it to the shared FFmpeg
 * recorder until the shared recording flag turns false. The thread blocks on a latch that the
 * camera side counts down from its preview callback, so capture starts only once frames arrive.
 * Writes go through CameraHandler.RECORDER_LOCK, the lock the handler holds while stopping and
 * releasing the recorder, and the flag is rechecked inside it, so a stop that clears the flag
 * first ends the loop. Read, state and recorder errors, and an interrupt while waiting, are
 * reported back as a stop with failure.
 */
package com.soldevik.ui.camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.javacv.FrameRecorder;

class AudioRecordThread extends Thread {

    private final static String TAG = AudioRecordThread.class.getSimpleName();

    private AtomicBoolean recording;
    private AtomicBoolean mute;
    private AudioRecord audioRecord;
    private CountDownLatch startRecordingAudioLatch;
    private FFmpegFrameRecorder recorder;
    private CameraHandler cameraHandler;

    public AudioRecordThread(CameraHandler cameraHandler, CountDownLatch startRecordingAudioLatch,
                             FFmpegFrameRecorder recorder, AtomicBoolean recording, AtomicBoolean mute) {
        this.cameraHandler = cameraHandler;
        this.startRecordingAudioLatch = startRecordingAudioLatch;
        this.recorder = recorder;
        this.recording = recording;
        this.mute = mute;
    }

    @Override
    public void run() {
        // Audio priority helps reads keep pace with the hardware buffer while the camera thread is
        // busy.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            // Each catch below asks the handler to stop with dueToFailure set, which makes it send
            // a record-failed notice to the UI.
            recordAudio();
        } catch (IllegalArgumentException | IllegalStateException e) {
            cameraHandler.postStopRecording(true);
        } catch (FrameRecorder.Exception e) {
            cameraHandler.postStopRecording(true);
        } catch (InterruptedException e) {
            cameraHandler.postStopRecording(true);
        }
    }

    private void recordAudio() throws InterruptedException,
            FrameRecorder.Exception {
        // Class-wide lock: at most one instance records at a time, so a thread started for the
        // next recording waits until the previous one has left its loop and released its
        // AudioRecord.
        synchronized (AudioRecordThread.class) {
            try {
                // The minimum size is in bytes, while the ShortBuffers below take it as a count of
                // shorts. A negative error code here makes allocate throw
                // IllegalArgumentException, which run turns into a failed stop.
                int bufferSize = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                String message = "bufferSize " + bufferSize;
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        44100, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                ShortBuffer audioData = ShortBuffer.allocate(bufferSize);
                // Zero-filled and never written, so recording it when muted yields silence of the
                // same length as the real samples.
                ShortBuffer audioDataEmptyBuffer = ShortBuffer.allocate(bufferSize);

                // Wait for preview started and after that start recording
                startRecordingAudioLatch.await();
                audioRecord.startRecording();

                // Keep recording
                while (true) {
                    // Returns the number of shorts read, or a negative error code.
                    int bufferReadResult = audioRecord.read(audioData.array(), 0,
                            audioData.capacity());

                    if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION
                            || bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
                        throw new IllegalStateException("audioRecord.read returned "
                                + bufferReadResult);
                    }

                    // Both limits trim to the shorts just read, e.g. 1764 of 3528, so
                    // recordSamples takes only that many; any other negative code makes limit
                    // throw IllegalArgumentException, handled in run.
                    audioData.limit(bufferReadResult);
                    audioDataEmptyBuffer.limit(bufferReadResult);

                    if (bufferReadResult > 0) {
                        synchronized (CameraHandler.RECORDER_LOCK) {
                            // This is the handler's flag object passed in; once it is cleared the
                            // loop exits and finally stops and releases the AudioRecord.
                            if (recording.get()) {
                                // Mute microphone if user asked to
                                recorder.recordSamples(mute.get() ? audioDataEmptyBuffer : audioData);
                            } else {
                                // Not recording anymore
                                break;
                            }
                        }
                    }
                }
            } finally {
                // The state check skips stop and release when the AudioRecord never initialized.
                if (audioRecord != null
                        && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
        }
    }

    /**
     * CameraHandler treats false as audio not started yet, counting down the latch and resetting
     * its start time on each frame until this turns true.
     */
    public boolean isRecording() {
        return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

}
