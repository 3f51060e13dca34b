package com.soldevik.host;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's camera and microphone under Robolectric (stubs/host, registered in
 * robolectric.properties): one back camera mounted at 90 degrees whose sensor delivers NV21 preview
 * frames (a moving gradient) at 30 fps on the looper the camera was opened on while it previews,
 * and a microphone recording a 440 Hz tone in real time.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    private static final List<Thread> sensors = new ArrayList<>();
    private int cameraId;
    private Thread sensor;
    private volatile boolean fed;

    /** Fits the camera and microphone; stops the sensors a previous run left on. */
    public static void install() {
        synchronized (sensors) {
            sensors.forEach(Thread::interrupt);
            sensors.clear();
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        DeviceCamera device = Shadow.extract(camera);
        device.cameraId = cameraId;
        // Its callbacks go to the opening thread's looper, or the main one if it has none.
        Handler cameraThread = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        device.sensor = new Thread(() -> {
            long next = System.nanoTime();
            for (int n = 0; ; n++) {
                int frame = n;
                if (device.isPreviewing() && device.fed && !cameraThread.post(() -> device.deliver(frame))) {
                    return;
                }
                next += 33_333_333L;
                try {
                    TimeUnit.NANOSECONDS.sleep(next - System.nanoTime());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Camera sensor");
        device.sensor.setDaemon(true);
        synchronized (sensors) {
            sensors.add(device.sensor);
        }
        device.sensor.start();
        return camera;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        fed = callback != null;
    }

    /** The sensor's mounting stays as it is (Robolectric's shadow writes the display orientation over it). */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        Camera.CameraInfo mounted = new Camera.CameraInfo();
        ShadowCamera.getCameraInfo(cameraId, mounted);
        super.setDisplayOrientation(degrees);
        ShadowCamera.addCameraInfo(cameraId, mounted);
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        sensor.interrupt();
    }

    private void deliver(int n) {
        if (!isPreviewing()) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (x + y + 4 * n);
            }
        }
        for (int i = size.width * size.height; i < nv21.length; i++) {
            nv21[i] = (byte) (i % size.width < size.width / 2 ? 90 : 170);
        }
        invokePreviewCallback(nv21);
    }

    /** A 440 Hz tone, read as fast as a microphone records it. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;
        private long start, read;

        Microphone(AudioRecord record) {
            rate = record.getSampleRate() * record.getChannelCount();
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (8000 * Math.sin((read + i) * 2 * Math.PI * 440 / rate));
            }
            read += size;
            try {
                TimeUnit.NANOSECONDS.sleep(start + read * 1_000_000_000L / rate - System.nanoTime());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}
