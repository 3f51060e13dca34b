/*
 * Plays a time range of a media file, described by a Segment, on this surface. setSource builds a
 * MediaPlayer and prepares it asynchronously. currentState follows the player's lifecycle, while
 * targetState keeps what the caller asked for, so a start() that comes before preparation ends is
 * carried out from the prepared callback. For a segment with a start time, the player seeks 1.5 s
 * early while muted and shrunk to one pixel. A Runnable posted about every 33 ms then ends that
 * phase once the position passes the start, and stops playback and reports completion once it
 * passes the end. The view measures itself to the segment's video size, keeping its aspect ratio
 * within the parent's limits.
 */
package com.soldevik.ui.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.soldevik.model.Segment;

import java.io.IOException;

public class SoldevikVideoView extends SurfaceView {

    protected static final String TAG = "SoldevikVideoView";

    // all possible internal states
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_SEEKING = 3;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_PLAYBACK_COMPLETED = 6;

    /**
     * onSeekStarted fires from start() when the segment has a start time; onSeekFinished fires
     * from the checker once the position passes it.
     */
    public interface OnSeekListener {
        void onSeekStarted();
        void onSeekFinished();
    }

    private MediaPlayer mediaPlayer;

    /**
     * Null until the surface is created and again after it is destroyed; setSource does nothing
     * while it is null.
     */
    private SurfaceHolder surfaceHolder = null;

    private MediaPlayer.OnCompletionListener onCompletionListener;
    private OnSeekListener onSeekListener;

    /**
     * Set only after the player is set up; onMeasure reads its video size.
     */
    private Segment segment;

    private int currentState = STATE_IDLE;
    /**
     * The state the caller asked for, kept across release(false), so a start() made before
     * preparation ends is carried out later.
     */
    private int targetState = STATE_IDLE;

    /**
     * Bound to the looper of the thread that constructs the view, so the checker runs on that
     * thread.
     */
    private Handler handler = new Handler();

    public SoldevikVideoView(Context context) {
        super(context, null, 0);
        init();
    }

    public SoldevikVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public SoldevikVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                handler.removeCallbacks(checker);
                // Clearing targetState here means a start() requested earlier is not carried over
                // to the next source.
                release(true);
                surfaceHolder = null;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceHolder = holder;
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (segment != null) {
            width = segment.videoWidth;
            height = segment.videoHeight;
        }

        int w = getDefaultSize(width, widthMeasureSpec);
        int h = getDefaultSize(height, heightMeasureSpec);

        if (width > 0 && height > 0) {

            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // the size is fixed
                w = widthSpecSize;
                // Example: a 1280x720 video in an exact 1000x1000 box gives 1280*1000 > 1000*720,
                // so h becomes 1000*720/1280 = 562 and w stays 1000.
                h = heightSpecSize;

                // for compatibility, we adjust size based on aspect ratio
                if (width * h < w * height) {
                    w = h * width / height;
                } else if (width * h > w * height) {
                    h = w * height / width;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                w = widthSpecSize;
                // Integer division rounds the derived side down.
                h = widthSpecSize * height / width;
                if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
                    h = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                h = heightSpecSize;
                w = heightSpecSize * width / height;
                if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
                    w = widthSpecSize;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                w = width;
                h = height;
                // The height limit is applied first and the width limit second, so a video too
                // large both ways ends up within both.
                if (heightSpecMode == MeasureSpec.AT_MOST && h > heightSpecSize) {
                    // too tall, decrease both width and height
                    h = heightSpecSize;
                    w = heightSpecSize * width / height;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && w > widthSpecSize) {
                    // too wide, decrease both width and height
                    w = widthSpecSize;
                    h = widthSpecSize * height / width;
                }
            }
        }
        setMeasuredDimension(w, h);
    }

    public void setSource(Segment segment) {
        // Without a surface the call is ignored: no player is made and the old segment stays.
        if (surfaceHolder == null) {
            return;
        }

        // ask the music player to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        getContext().sendBroadcast(i);

        // we shouldn't clear targetState, because somebody might have called start() previously
        release(false);

        // Stops the checker of the previous source before the player is replaced.
        handler.removeCallbacks(checker);

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDataSource(segment.filename);
            mediaPlayer.setDisplay(surfaceHolder);
            // prepareAsync returns at once; preparedListener runs when the player is ready.
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
            // A muted segment stays silent; the checker restores the volume only for segments that
            // are not muted.
            if (segment.mute) {
                mediaPlayer.setVolume(0, 0);
            }
            // Assigned before requestLayout so that measuring uses the new video size.
            this.segment = segment;
            requestLayout();
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Unable to open content: " + segment.filename, ex);
            release(false);
            // Both states become ERROR, so start() will not play until a new source is set.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + segment.filename, ex);
            release(false);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
        }
    }

    public void start() {
        // Before the player is prepared only targetState is recorded below; preparedListener calls
        // start() once preparation is done.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            // A nonzero start time means the player is still running the lead-in that comes before
            // the segment.
            if (segment.startTimeMillis != 0) {
                currentState = STATE_SEEKING;
                if (onSeekListener != null) {
                    onSeekListener.onSeekStarted();
                }
            } else {
                currentState = STATE_PLAYING;
            }
            handler.post(checker);
        }
        targetState = STATE_PLAYING;
    }

    public void stop() {
        if (mediaPlayer != null) {
            // Releases the player, so setSource must be called before playing again.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    public boolean isPlaying() {
        // The state check comes first, so mediaPlayer is never read when it is null.
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    private boolean isInPlaybackState() {
        // True for PREPARED, SEEKING, PLAYING, PAUSED and PLAYBACK_COMPLETED.
        return mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING;
    }

    /**
     * With false, a pending start() request survives, which setSource needs.
     */
    private void release(boolean cleartargetstate) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (cleartargetstate) {
                targetState = STATE_IDLE;
            }
        }
    }

    private Runnable checker = new Runnable() {

        @Override
        public void run() {
            if (isInPlaybackState()) {
                // The lead-in ends once the position moves past the segment start.
                if (currentState == STATE_SEEKING &&
                        segment.startTimeMillis < mediaPlayer.getCurrentPosition()) {
                    if (!segment.mute) {
                        mediaPlayer.setVolume(1, 1);
                    }

                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    // Layout params go back to full size only once the player reports real video
                    // dimensions.
                    if (videoWidth != 0 && videoHeight != 0) {
                        getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        requestLayout();
                    }

                    currentState = STATE_PLAYING;
                    if (onSeekListener != null) {
                        onSeekListener.onSeekFinished();
                    }
                }
                // Past the segment end: playback stops and the listener is told, with a null
                // player argument.
                if (mediaPlayer.getCurrentPosition() > segment.endTimeMillis) {
                    stop();
                    handler.removeCallbacks(checker);
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(null);
                    }
                } else {
                    // About 30 checks per second.
                    handler.postDelayed(checker, 33);
                }
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    currentState = STATE_PREPARED;
                    // seek to the start position
                    if (segment.startTimeMillis != 0) {
                        // Example: a start of 10000 ms seeks to 8500 ms. The lead-in plays muted,
                        // with the view shrunk to one pixel, until the checker restores it.
                        mediaPlayer.seekTo(segment.startTimeMillis - 1500);
                        mediaPlayer.setVolume(0, 0);
                        getLayoutParams().height = 1;
                        getLayoutParams().width = 1;
                    }
                    requestLayout();
                    // Carries out a start() that was requested while the player was preparing.
                    if (targetState == STATE_PLAYING) {
                        start();
                        handler.post(checker);
                    }
                }
            };

    private MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reached when the file itself ends; both states are set so a later start()
                    // does not play.
                    currentState = STATE_PLAYBACK_COMPLETED;
                    targetState = STATE_PLAYBACK_COMPLETED;
                    handler.removeCallbacks(checker);
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(mp);
                    }
                }
            };

}
