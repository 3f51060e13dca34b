/*
 * Records live video and audio to a URL through FFmpeg's native libraries, exposed as a javacv
 * FrameRecorder. start() allocates the output context, opens one encoder per enabled stream, opens
 * the output with the interrupt callback and writes the header. record() and recordSamples() then
 * convert input, encode it and write interleaved packets. stop() drains the encoders, writes the
 * trailer and releases. Native calls pass through check(), which turns a negative return into an
 * Exception, and start() releases what it allocated if any step fails. The public entry points are
 * synchronized, so camera and microphone threads can feed one instance.
 */
package com.soldevik.ui.camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVIOInterruptCB;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVAudioFifo;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.ShortPointer;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

/**
 * Encodes NV21 camera frames and 16-bit microphone samples and muxes them to a URL with FFmpeg.
 * Unlike javacv's recorder, the output I/O gets an interrupt callback, so a blocked network write
 * can be aborted. Video timestamps count frames at the frame rate, as in javacv's recorder.
 */
public class FFmpegFrameRecorder extends FrameRecorder {

    /**
     * Picks the container in avformat_alloc_output_context2 when format is unset, and is the
     * target of avio_open2.
     */
    private final String url;
    /**
     * Read only in start(), so it has to be set before start() to take effect.
     */
    private AVIOInterruptCB interruptCallback;

    private AVFormatContext oc;
    private AVCodecContext videoContext;
    private AVCodecContext audioContext;
    private AVStream videoStream;
    private AVStream audioStream;
    private AVFrame picture;
    private AVFrame samplesFrame;
    private AVFrame convertedSamples;
    private AVPacket packet;
    private SwsContext imageConverter;
    private SwrContext samplesConverter;
    private AVAudioFifo samplesFifo;
    private ShortPointer samplesIn;
    /**
     * True only between a successful header write and flush or release, so flush never writes a
     * trailer twice or for an output that never started.
     */
    private boolean headerWritten;
    /**
     * Next audio pts, counted in samples because the audio time base is 1/sampleRate.
     */
    private long samplesPts;

    /**
     * Defaults are 400 kbit/s video at 30 fps and 64 kbit/s audio at 44.1 kHz; a width, height or
     * channel count of 0 leaves that stream out in start().
     */
    public FFmpegFrameRecorder(String url, int imageWidth, int imageHeight, int audioChannels) {
        this.url = url;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.audioChannels = audioChannels;
        this.videoBitrate = 400000;
        this.frameRate = 30;
        this.audioBitrate = 64000;
        this.sampleRate = 44100;
    }

    public void setInterruptCallback(AVIOInterruptCB interruptCallback) {
        this.interruptCallback = interruptCallback;
    }

    @Override
    public long getTimestamp() {
        // Microseconds derived from the frame count: frame 45 at 30 fps gives 45 * 1000000 / 30 =
        // 1500000.
        return Math.round(frameNumber * 1000000L / frameRate);
    }

    @Override
    public void setTimestamp(long timestamp) {
        // Inverse of getTimestamp, and the next recorded frame takes this number as its pts;
        // 1500000 µs at 30 fps sets frame 45.
        frameNumber = (int) Math.round(timestamp * frameRate / 1000000L);
    }

    @Override
    public synchronized void start() throws Exception {
        try {
            oc = new AVFormatContext(null);
            // Fails here when no container matches format or url.
            check(avformat_alloc_output_context2(oc, null, format, url), "avformat_alloc_output_context2");
            if (interruptCallback != null) {
                // Set on oc before avio_open2, which receives oc.interrupt_callback() and so uses
                // this callback for the output's I/O.
                oc.interrupt_callback(interruptCallback);
            }
            packet = av_packet_alloc();
            if (imageWidth > 0 && imageHeight > 0) {
                startVideo();
            }
            if (audioChannels > 0) {
                startAudio();
            }
            AVIOContext pb = new AVIOContext(null);
            // The output is opened only after the streams exist, and the header is written after
            // that.
            check(avio_open2(pb, url, AVIO_FLAG_WRITE, oc.interrupt_callback(), null), "avio_open2");
            oc.pb(pb);
            check(avformat_write_header(oc, (AVDictionary) null), "avformat_write_header");
            headerWritten = true;
        } catch (Exception e) {
            // Frees what the failed start allocated before passing the error on.
            release();
            throw e;
        }
    }

    private void startVideo() throws Exception {
        // videoCodec from FrameRecorder wins; otherwise the container's default video codec is
        // used.
        int codecId = videoCodec != AV_CODEC_ID_NONE ? videoCodec : oc.oformat().video_codec();
        AVCodec codec = avcodec_find_encoder(codecId);
        if (codec == null) {
            throw new Exception("No video encoder " + codecId);
        }
        videoStream = avformat_new_stream(oc, null);
        videoContext = avcodec_alloc_context3(codec);
        // av_d2q turns frameRate into a fraction and the time base is its inverse, so one tick is
        // one frame; 30 fps gives a time base of 1/30.
        AVRational timeBase = av_inv_q(av_d2q(frameRate, 1001000));
        videoContext.width(imageWidth).height(imageHeight).bit_rate(videoBitrate)
                .pix_fmt(AV_PIX_FMT_YUV420P).time_base(timeBase);
        // A negative gopSize keeps the encoder's own default.
        if (gopSize >= 0) {
            videoContext.gop_size(gopSize);
        }
        videoStream.time_base(timeBase);
        // Entries from videoOptions are applied as the encoder opens.
        openEncoder(videoContext, codec, videoOptions, videoStream);

        picture = av_frame_alloc();
        // One frame is reused for all video; av_frame_make_writable in record() gives it fresh
        // buffers when the encoder still holds a reference.
        picture.format(AV_PIX_FMT_YUV420P).width(imageWidth).height(imageHeight);
        check(av_frame_get_buffer(picture, 0), "av_frame_get_buffer");
    }

    private void startAudio() throws Exception {
        int codecId = audioCodec != AV_CODEC_ID_NONE ? audioCodec : oc.oformat().audio_codec();
        AVCodec codec = avcodec_find_encoder(codecId);
        if (codec == null) {
            throw new Exception("No audio encoder " + codecId);
        }
        audioStream = avformat_new_stream(oc, null);
        audioContext = avcodec_alloc_context3(codec);
        // The output layout is the default one for the channel count, such as stereo for 2.
        av_channel_layout_default(audioContext.ch_layout(), audioChannels);
        IntPointer sampleFormats = codec.sample_fmts();
        // Takes the first format the encoder lists, or 16-bit interleaved when it lists none.
        int sampleFormat = sampleFormats != null ? sampleFormats.get(0) : AV_SAMPLE_FMT_S16;
        // With a time base of 1/sampleRate, pts values count samples.
        AVRational timeBase = av_make_q(1, sampleRate);
        audioContext.sample_rate(sampleRate).sample_fmt(sampleFormat).bit_rate(audioBitrate)
                .time_base(timeBase);
        audioStream.time_base(timeBase);
        openEncoder(audioContext, codec, audioOptions, audioStream);

        // Mono or interleaved 16-bit input converted to what the encoder takes
        AVChannelLayout inLayout = new AVChannelLayout();
        av_channel_layout_default(inLayout, audioChannels);
        samplesConverter = new SwrContext(null);
        // Only the sample format and layout change; input and output rates are both sampleRate.
        check(swr_alloc_set_opts2(samplesConverter, audioContext.ch_layout(), sampleFormat, sampleRate,
                inLayout, AV_SAMPLE_FMT_S16, sampleRate, 0, null), "swr_alloc_set_opts2");
        check(swr_init(samplesConverter), "swr_init");

        // Encoders that report no fixed frame size get 1024 samples per frame.
        int frameSize = audioContext.frame_size() > 0 ? audioContext.frame_size() : 1024;
        // The FIFO holds samples in the encoder's format; its size is only an initial capacity,
        // because av_audio_fifo_write grows it.
        samplesFifo = av_audio_fifo_alloc(sampleFormat, audioChannels, frameSize);
        samplesFrame = newSamplesFrame(frameSize);
        convertedSamples = av_frame_alloc();
    }

    private void openEncoder(AVCodecContext context, AVCodec codec, Map<String, String> options,
                             AVStream stream) throws Exception {
        // Containers that set AVFMT_GLOBALHEADER need the codec headers in extradata rather than
        // in the stream.
        if ((oc.oformat().flags() & AVFMT_GLOBALHEADER) != 0) {
            context.flags(context.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
        }
        AVDictionary dictionary = new AVDictionary(null);
        for (Map.Entry<String, String> option : options.entrySet()) {
            av_dict_set(dictionary, option.getKey(), option.getValue(), 0);
        }
        int ret = avcodec_open2(context, codec, dictionary);
        // Freed before the check, so the dictionary is released whether or not the open succeeded.
        av_dict_free(dictionary);
        check(ret, "avcodec_open2");
        // Copies the opened encoder's settings to the stream, which avformat_write_header then
        // uses.
        check(avcodec_parameters_from_context(stream.codecpar(), context), "avcodec_parameters_from_context");
    }

    private AVFrame newSamplesFrame(int samples) throws Exception {
        AVFrame frame = av_frame_alloc();
        // Frames carry the encoder's sample format and layout, so data from the converter and the
        // FIFO fit them.
        frame.format(audioContext.sample_fmt()).nb_samples(samples).sample_rate(sampleRate);
        av_channel_layout_copy(frame.ch_layout(), audioContext.ch_layout());
        check(av_frame_get_buffer(frame, 0), "av_frame_get_buffer");
        return frame;
    }

    /**
     * Takes the frame's image as NV21 (Android's preview format) and writes it at the current
     * frame number, which then moves on by one.
     */
    @Override
    public synchronized void record(Frame frame) throws Exception {
        if (videoContext == null || frame == null || frame.image == null) {
            return;
        }
        int width = frame.imageWidth;
        int height = frame.imageHeight;
        // Only the first image buffer is used; it must be a ByteBuffer holding the Y plane
        // followed by interleaved VU.
        BytePointer image = new BytePointer((ByteBuffer) frame.image[0]).position(0);
        // Reuses the scaler while sizes and formats stay the same; the input is scaled to the
        // configured imageWidth x imageHeight.
        imageConverter = sws_getCachedContext(imageConverter, width, height, AV_PIX_FMT_NV21,
                imageWidth, imageHeight, AV_PIX_FMT_YUV420P, SWS_BILINEAR, null, null, (DoublePointer) null);
        // The VU plane starts right after the Y plane, so a 640x480 frame has it at byte 307200.
        PointerPointer planes = new PointerPointer(2).put(0, image)
                .put(1, image.getPointer((long) width * height));
        check(av_frame_make_writable(picture), "av_frame_make_writable");
        // Both NV21 planes have a stride of width bytes: Y uses one byte per pixel, and VU two
        // bytes per pixel pair at half width.
        sws_scale(imageConverter, planes, new IntPointer(width, width), 0, height, picture.data(),
                picture.linesize());
        // In the 1/frameRate time base the frame number itself is the pts.
        picture.pts(frameNumber);
        encode(videoContext, videoStream, picture);
        frameNumber++;
    }

    /**
     * Takes 16-bit samples (interleaved when there is more than one channel) from the buffer's
     * position to its limit. Samples are queued until a whole encoder frame is there.
     */
    public synchronized boolean recordSamples(Buffer... samples) throws Exception {
        if (audioContext == null) {
            return false;
        }
        // Only the first buffer is read, and it must be a heap ShortBuffer because its backing
        // array is copied.
        ShortBuffer buffer = (ShortBuffer) samples[0];
        int count = buffer.remaining();
        // Counts samples per channel: 2048 shorts in stereo are 1024 samples.
        int inSamples = count / audioChannels;
        if (samplesIn == null || samplesIn.capacity() < count) {
            samplesIn = new ShortPointer(count);
        }
        samplesIn.position(0).put(buffer.array(), buffer.arrayOffset() + buffer.position(), count);

        // Upper bound on output samples, including any the resampler still holds back.
        int outSamples = swr_get_out_samples(samplesConverter, inSamples);
        // The scratch frame only grows; a larger call replaces it, while smaller calls reuse it.
        if (convertedSamples.nb_samples() < outSamples) {
            av_frame_free(convertedSamples);
            convertedSamples = newSamplesFrame(outSamples);
        }
        int converted = swr_convert(samplesConverter, convertedSamples.data(), outSamples,
                new PointerPointer(1).put(0, samplesIn), inSamples);
        check(converted, "swr_convert");
        av_audio_fifo_write(samplesFifo, convertedSamples.data(), converted);

        int frameSize = samplesFrame.nb_samples();
        // Samples short of one frame stay in the FIFO for the next call; with 1024-sample frames,
        // 2500 queued samples give two frames and leave 452.
        while (av_audio_fifo_size(samplesFifo) >= frameSize) {
            check(av_frame_make_writable(samplesFrame), "av_frame_make_writable");
            av_audio_fifo_read(samplesFifo, samplesFrame.data(), frameSize);
            samplesFrame.pts(samplesPts);
            samplesPts += frameSize;
            encode(audioContext, audioStream, samplesFrame);
        }
        return true;
    }

    /**
     * A null frame puts the encoder into drain mode, as flush() uses it. The loop writes every
     * ready packet, rescaled from the encoder's time base to the stream's, which
     * avformat_write_header may have changed. Any nonzero receive result, EAGAIN or end of stream
     * included, ends the loop.
     */
    private void encode(AVCodecContext context, AVStream stream, AVFrame frame) throws Exception {
        check(avcodec_send_frame(context, frame), "avcodec_send_frame");
        while (avcodec_receive_packet(context, packet) == 0) {
            av_packet_rescale_ts(packet, context.time_base(), stream.time_base());
            packet.stream_index(stream.index());
            check(av_interleaved_write_frame(oc, packet), "av_interleaved_write_frame");
        }
    }

    /**
     * Drains the encoders and writes the trailer.
     */
    @Override
    public synchronized void flush() throws Exception {
        if (!headerWritten) {
            return;
        }
        // Cleared first, so a second flush, or one after a drain that threw, writes no further
        // trailer.
        headerWritten = false;
        if (videoContext != null) {
            encode(videoContext, videoStream, null);
        }
        if (audioContext != null) {
            encode(audioContext, audioStream, null);
        }
        check(av_write_trailer(oc), "av_write_trailer");
    }

    @Override
    public synchronized void stop() throws Exception {
        try {
            // release still runs when draining or writing the trailer throws.
            flush();
        } finally {
            release();
        }
    }

    /**
     * Closes the output and frees everything start() allocated. Safe to call more than once.
     */
    @Override
    public synchronized void release() throws Exception {
        headerWritten = false;
        if (oc != null) {
            if (oc.pb() != null) {
                // Closes the output that avio_open2 opened in start().
                avio_closep(oc.pb());
            }
            avformat_free_context(oc);
            oc = null;
        }
        if (videoContext != null) {
            avcodec_free_context(videoContext);
            videoContext = null;
        }
        if (audioContext != null) {
            avcodec_free_context(audioContext);
            audioContext = null;
        }
        av_frame_free(picture);
        av_frame_free(samplesFrame);
        av_frame_free(convertedSamples);
        av_packet_free(packet);
        picture = samplesFrame = convertedSamples = null;
        packet = null;
        if (imageConverter != null) {
            sws_freeContext(imageConverter);
            imageConverter = null;
        }
        if (samplesConverter != null) {
            swr_free(samplesConverter);
            samplesConverter = null;
        }
        if (samplesFifo != null) {
            av_audio_fifo_free(samplesFifo);
            samplesFifo = null;
        }
        videoStream = audioStream = null;
        // Audio pts restarts at 0 for the next start().
        samplesPts = 0;
    }

    private static void check(int ret, String call) throws Exception {
        if (ret < 0) {
            // av_strerror writes a zero-terminated C string into the buffer; trim drops the
            // trailing zero bytes.
            byte[] message = new byte[256];
            av_strerror(ret, message, message.length);
            throw new Exception(call + " error " + ret + ": " + new String(message).trim());
        }
    }
}
