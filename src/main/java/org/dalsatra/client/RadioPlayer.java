/*
 * Plays an internet radio stream. play() keeps the https lines of a newline-separated list and
 * starts a Worker thread on one address. The worker opens the HTTP connection, finds MP3 or ADTS
 * frame boundaries in the raw bytes, feeds the frames to a MediaCodec decoder and writes the
 * decoded 16-bit PCM into a streaming AudioTrack. The worker reports back only by posting to a
 * main-looper handler, where onWorkerEnded and onWorkerPlaying ignore any worker that is no longer
 * the current one. After a failure the next address is tried after a delay, until the count of
 * consecutive endings without playback reaches twice the number of addresses; states and error
 * codes go to the native side through ClientNativeActivity.radioStateChanged.
 */
package org.dalsatra.client;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Streams a MP3 or AAC/ADTS radio stream over HTTPS and plays it through
 * MediaCodec + AudioTrack.
 */
final class RadioPlayer {
    /**
     * Player states, passed as the first argument of radioStateChanged.
     */
    static final int STATE_STOPPED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_BUFFERING = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_RECONNECTING = 4;
    static final int STATE_FAILED = 5;

    /**
     * Error codes, passed as the second argument of radioStateChanged; a worker's ending reason is
     * one of these.
     */
    static final int ERROR_NONE = 0;
    static final int ERROR_CONNECTION = 1;
    static final int ERROR_FORMAT = 2;
    static final int ERROR_DECODER = 3;
    static final int ERROR_DEVICE = 4;

    private static final String TAG = "Client2.Radio";

    private static final String USER_AGENT = "GameRadio/1.0";
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final long RETRY_DELAY_MS = 1500L;
    /**
     * Multiplied by the address count to give the give-up limit, so three addresses allow six
     * consecutive failed workers.
     */
    private static final int TRIES_PER_URL = 2;
    /**
     * Playback starts once this much PCM has been written, or earlier if the track buffer fills
     * first.
     */
    private static final int START_BUFFER_MS = 600;
    /**
     * Number of bytes that may be skipped in a row without finding a frame before the stream is
     * rejected with ERROR_FORMAT.
     */
    private static final int MAX_NO_FRAME_BYTES = 128 * 1024;

    private static final int CODEC_UNKNOWN = 0;
    private static final int CODEC_MP3 = 1;
    private static final int CODEC_AAC = 2;

    /**
     * Kilobits per second, indexed by the 4-bit bitrate field, for MPEG-1 (version bits 3);
     * indexes 0 and 15 are rejected before lookup.
     */
    private static final int[] MP3_BITRATES_V1 =
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /**
     * Kilobits per second for version bits 0 and 2.
     */
    private static final int[] MP3_BITRATES_V2 =
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Sample rates indexed by version bits and then rate index; row 1 belongs to the version that
     * parseMp3 rejects.
     */
    private static final int[][] MP3_RATES =
            {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};
    /**
     * Sample rates indexed by the 4-bit ADTS rate index; parseAdts rejects indexes above 12.
     */
    private static final int[] AAC_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350
    };

    /**
     * Carries worker callbacks and delayed retries; removeCallbacksAndMessages(null) drops any
     * pending retry along with them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static String[] urls = new String[0];
    /**
     * Whether playback is requested; cleared by stop(), by an empty list and by giving up after
     * too many failures.
     */
    private static boolean wanted;
    /**
     * When false, a host pause stops the worker and a host resume starts it again.
     */
    private static boolean background = true;
    private static boolean hostPaused;
    private static int urlIndex;
    /**
     * Consecutive worker endings since playback last started or since play() or onHostResume()
     * reset it.
     */
    private static int failures;
    /**
     * The one current worker; callbacks from any other worker are ignored.
     */
    private static Worker worker;
    /**
     * Volatile because the worker thread reads it in applyVolume and openTrack.
     */
    private static volatile float volume = 1.0f;

    private RadioPlayer() {
    }

    /** Keeps the https lines of the list and starts with the first one. */
    static void play(String urlList) {
        // A null list gives no addresses; the list is scanned twice, first to size the array and
        // then to fill it.
        String[] lines = urlList == null ? new String[0] : urlList.split("\n");
        int validCount = 0;
        for (String line : lines) {
            if (line.startsWith("https://")) {
                validCount++;
            }
        }
        String[] validated = new String[validCount];
        int at = 0;
        for (String line : lines) {
            if (line.startsWith("https://")) {
                validated[at++] = line;
            }
        }
        // Pending retries are dropped first so a delayed retry cannot start a worker on the
        // replaced list.
        handler.removeCallbacksAndMessages(null);
        stopWorker();
        urls = validated;
        urlIndex = 0;
        failures = 0;
        if (validCount == 0) {
            wanted = false;
            report(STATE_FAILED, ERROR_CONNECTION);
            return;
        }
        wanted = true;
        // With the host paused and background play off, the list is stored and marked wanted, and
        // onHostResume starts it.
        if (hostPaused && !background) {
            return;
        }
        start(STATE_CONNECTING);
    }

    static void stop() {
        // With wanted false and the worker field cleared, a late ending post from the old worker
        // causes no retry.
        wanted = false;
        handler.removeCallbacksAndMessages(null);
        stopWorker();
        report(STATE_STOPPED, ERROR_NONE);
    }

    static void setVolume(float value) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        volume = Math.max(0.0f, Math.min(1.0f, value));
        Worker current = worker;
        if (current != null) {
            current.applyVolume();
        }
    }

    static void setPlayInBackground(boolean enabled) {
        background = enabled;
    }

    static void onHostPause() {
        hostPaused = true;
        // The worker is stopped but wanted stays true, so onHostResume can restart the stream; no
        // state is reported here.
        if (wanted && !background) {
            handler.removeCallbacksAndMessages(null);
            stopWorker();
        }
    }

    static void onHostResume() {
        boolean wasPaused = hostPaused;
        hostPaused = false;
        // The worker null check keeps a stream that went on playing in the background from being
        // restarted; otherwise the current address is retried with a fresh failure count.
        if (wasPaused && wanted && worker == null) {
            failures = 0;
            start(STATE_CONNECTING);
        }
    }

    /**
     * Callers reach this only with wanted true, which play() sets only for a non-empty list, so
     * urlIndex is in range.
     */
    private static void start(int state) {
        stopWorker();
        report(state, ERROR_NONE);
        Worker next = new Worker(urls[urlIndex]);
        worker = next;
        next.start();
    }

    /**
     * The field is cleared before cancel so callbacks already posted by the old worker no longer
     * match it.
     */
    private static void stopWorker() {
        Worker current = worker;
        worker = null;
        if (current != null) {
            current.cancel();
        }
    }

    /** Main thread. Decides whether and when the next stream should start. */
    private static void onWorkerEnded(Worker ended, int reason) {
        // A worker that was replaced or stopped after posting is ignored.
        if (ended != worker) {
            return;
        }
        worker = null;
        if (!wanted) {
            return;
        }
        // With two addresses the limit is four: the fourth ending without playback reports FAILED
        // with that worker's reason.
        failures++;
        if (failures >= urls.length * TRIES_PER_URL) {
            wanted = false;
            report(STATE_FAILED, reason);
            return;
        }
        // Addresses are tried in turn, wrapping back to the first.
        urlIndex = (urlIndex + 1) % urls.length;
        report(STATE_RECONNECTING, ERROR_NONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because stop, play or a host pause may have happened during the
                // delay.
                if (wanted && worker == null && !(hostPaused && !background)) {
                    start(STATE_RECONNECTING);
                }
            }
        }, RETRY_DELAY_MS);
    }

    /** Main thread; the track has started playing. */
    private static void onWorkerPlaying(Worker playing) {
        if (playing != worker) {
            return;
        }
        // Reaching playback resets the failure count, so a stream that later drops gets the full
        // number of retries.
        failures = 0;
        report(STATE_PLAYING, ERROR_NONE);
    }

    /**
     * UnsatisfiedLinkError is caught so the player still runs when the native method is not
     * linked.
     */
    private static void report(int state, int error) {
        try {
            ClientNativeActivity.radioStateChanged(state, error);
        } catch (UnsatisfiedLinkError ex) {
            // No native side to report to.
        }
    }

    /**
     * One thread per connection attempt; the codec is used on this thread, and cancel and
     * applyVolume are the members other threads call.
     */
    private static final class Worker extends Thread {
        private final String address;
        /**
         * Polled by the read, parse, decode and write loops so they stop soon after cancel.
         */
        private volatile boolean cancelled;
        /**
         * Volatile so cancel can disconnect from another thread and abort a blocking read.
         */
        private volatile HttpURLConnection connection;

        private MediaCodec codec;
        private volatile AudioTrack track;
        private int trackRate;
        private int trackChannels;
        /**
         * Frames written since the track was opened, compared with START_BUFFER_MS to decide when
         * to start.
         */
        private long writtenFrames;
        /**
         * Timestamp of the next input buffer, reset to zero when a decoder is opened.
         */
        private long presentationUs;
        private boolean started;
        /**
         * Copy of the frame the stream last synced on; later frames must match its key.
         */
        private Frame streamFormat;
        // Codec guessed from the content type: 1=mp3, 2=aac, 0=try both.
        private int hint;

        Worker(String address) {
            super("Client2Radio");
            this.address = address;
        }

        /**
         * Disconnecting aborts a blocking read, and the interrupt wakes the sleep in write.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
            interrupt();
        }

        void applyVolume() {
            AudioTrack t = track;
            if (t != null) {
                t.setVolume(volume);
            }
        }

        @Override
        public void run() {
            // IOException maps to ERROR_CONNECTION and any RuntimeException from codec, track or
            // write to ERROR_DECODER.
            int reason;
            try {
                reason = stream();
            } catch (IOException ex) {
                reason = ERROR_CONNECTION;
                if (!cancelled) {
                    Log.w(TAG, "stream: " + ex.getClass().getSimpleName());
                }
            } catch (RuntimeException ex) {
                reason = ERROR_DECODER;
                if (!cancelled) {
                    Log.w(TAG, "player: " + ex);
                }
            } finally {
                // Codec, track and connection are released on this thread whatever the outcome.
                release();
            }
            // A cancelled worker posts nothing, so no retry follows a deliberate stop.
            if (cancelled) {
                return;
            }
            final int value = reason;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onWorkerEnded(Worker.this, value);
                }
            });
        }

        private int stream() throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            connection = c;
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", USER_AGENT);
            c.setRequestProperty("Accept", "*/*");
            c.setInstanceFollowRedirects(true);
            // Cancel may have arrived before the connection field was set, when disconnect could
            // not reach it.
            if (cancelled) {
                return ERROR_NONE;
            }
            int status = c.getResponseCode();
            // Any status outside 200..299 counts as a connection error.
            if (status / 100 != 2) {
                Log.w(TAG, "http status " + status);
                return ERROR_CONNECTION;
            }
            // The content type sets the codec hint; an unrecognised type leaves the hint at 0 so
            // both parsers are tried.
            String type = c.getContentType() == null ? "" : c.getContentType().toLowerCase(Locale.ROOT);
            if (type.contains("mpeg") || type.contains("mp3")) {
                hint = CODEC_MP3;
            } else if (type.contains("aac") || type.contains("mp4a")) {
                hint = CODEC_AAC;
            } else if (type.startsWith("text/") || type.contains("html")) {
                return ERROR_FORMAT;
            }

            InputStream in = c.getInputStream();
            // Unconsumed bytes lie between pendingStart and pendingEnd.
            byte[] pending = new byte[65536];
            int pendingEnd = 0;
            int pendingStart = 0;
            Frame frame = new Frame();
            Frame probe = new Frame();
            boolean synced = false;
            int skipped = 0;
            byte[] buffer = new byte[16384];
            while (!cancelled) {
                int read = in.read(buffer);
                if (read < 0) {
                    return ERROR_CONNECTION;
                }
                // Compacts once the consumed part is at least half, e.g. start 40000 and end 60000
                // moves 20000 bytes to the front.
                if (pendingStart > 0 && pendingStart >= pendingEnd / 2) {
                    pendingEnd -= pendingStart;
                    System.arraycopy(pending, pendingStart, pending, 0, pendingEnd);
                    pendingStart = 0;
                }
                // Grows to double size or to the exact size needed, whichever is larger.
                if (pendingEnd + read > pending.length) {
                    byte[] grown = new byte[Math.max(pending.length * 2, pendingEnd + read)];
                    System.arraycopy(pending, 0, grown, 0, pendingEnd);
                    pending = grown;
                }
                System.arraycopy(buffer, 0, pending, pendingEnd, read);
                pendingEnd += read;

                // The parsers read up to seven header bytes, so a 10-byte window is enough to test
                // any offset.
                while (!cancelled && pendingEnd - pendingStart >= 10) {
                    int offset = pendingStart;
                    // No header here, or while synced a header whose key differs: slide one byte
                    // and drop sync.
                    if (!parse(pending, offset, frame) || synced && !frame.sameStream(streamFormat)) {
                        pendingStart++;
                        // Reset only after a frame is decoded, so this counts bytes skipped in a
                        // row.
                        if (++skipped > MAX_NO_FRAME_BYTES) {
                            return ERROR_FORMAT;
                        }
                        synced = false;
                        continue;
                    }
                    // To sync, the header that should follow this frame must also parse and match,
                    // which filters out stray 0xFF bytes in audio data.
                    if (!synced) {
                        // Needs the whole frame plus 10 bytes of the next header; otherwise wait
                        // for more data.
                        if (pendingEnd - offset < frame.length + 10) {
                            break;
                        }
                        if (!parse(pending, offset + frame.length, probe) || !probe.sameStream(frame)) {
                            pendingStart++;
                            if (++skipped > MAX_NO_FRAME_BYTES) {
                                return ERROR_FORMAT;
                            }
                            continue;
                        }
                        // A resync on an unchanged format keeps the running decoder.
                        if (streamFormat == null || !streamFormat.sameStream(frame)) {
                            // A mid-stream format change is not spliced through,
                            // so a changed format restarts the decoder and the
                            // playback position.
                            openDecoder(frame);
                        }
                        // A copy, because frame is overwritten by every parse.
                        streamFormat = copy(frame);
                        synced = true;
                    }
                    // Frame not complete yet; it is parsed again after the next read.
                    if (pendingEnd - offset < frame.length) {
                        break;
                    }
                    // For AAC the ADTS header is stripped and frames with more than one raw block
                    // are consumed without decoding; MP3 frames go to the decoder with their
                    // header.
                    if (frame.codec == CODEC_AAC) {
                        if (frame.blocks == 1) {
                            decode(pending, offset + frame.headerLength,
                                    frame.length - frame.headerLength, frame);
                        }
                    } else {
                        decode(pending, offset, frame.length, frame);
                    }
                    pendingStart = offset + frame.length;
                    skipped = 0;
                }
            }
            // Reached only after cancel.
            return ERROR_NONE;
        }

        private boolean parse(byte[] data, int offset, Frame out) {
            // MP3 is tried first unless the hint says AAC, and ADTS unless it says MP3.
            if (hint != CODEC_AAC && parseMp3(data, offset, out)) {
                return true;
            }
            return hint != CODEC_MP3 && parseAdts(data, offset, out);
        }

        private static Frame copy(Frame src) {
            Frame out = new Frame();
            out.codec = src.codec;
            out.length = src.length;
            out.sampleRate = src.sampleRate;
            out.channels = src.channels;
            out.samples = src.samples;
            out.key = src.key;
            out.headerLength = src.headerLength;
            out.objectType = src.objectType;
            out.rateIndex = src.rateIndex;
            out.channelConfig = src.channelConfig;
            out.blocks = src.blocks;
            return out;
        }

        /**
         * The old codec is released first; the track stays until the new decoder reports an output
         * format.
         */
        private void openDecoder(Frame format) throws IOException {
            releaseCodec();
            String mime = format.codec == CODEC_MP3 ? "audio/mpeg" : "audio/mp4a-latm";
            MediaFormat media = MediaFormat.createAudioFormat(mime, format.sampleRate, format.channels);
            if (format.codec == CODEC_AAC) {
                // csd-0 is an AudioSpecificConfig: 5 bits object type, 4 bits rate index, 4 bits
                // channel config. For LC (object type 2), index 4 and stereo the bytes are 0x12
                // and 0x10.
                byte first = (byte) ((format.objectType << 3) | (format.rateIndex >> 1));
                byte second = (byte) (((format.rateIndex & 1) << 7) | (format.channelConfig << 3));
                media.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{first, second}));
            }
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(media, null, null, 0);
            codec.start();
            presentationUs = 0;
        }

        private void decode(byte[] data, int offset, int length, Frame format) {
            MediaCodec c = codec;
            if (c == null) {
                return;
            }
            while (!cancelled) {
                // Waits up to 10 ms for an input buffer, draining output between waits so the
                // decoder can free input buffers.
                int index = c.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer input = c.getInputBuffer(index);
                    ((Buffer) input).clear();
                    input.put(data, offset, length);
                    c.queueInputBuffer(index, 0, length, presentationUs, 0);
                    // Advances by one frame's duration: 1152 samples at 44100 Hz add 26122 µs, and
                    // 1024 at 48000 Hz add 21333 µs.
                    presentationUs += 1000000L * format.samples / format.sampleRate;
                    drain(c);
                    return;
                }
                drain(c);
            }
        }

        private void drain(MediaCodec c) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!cancelled) {
                // Zero timeout: the loop returns as soon as no output is ready.
                int index = c.dequeueOutputBuffer(info, 0);
                // A reported output format opens or reopens the track with the decoder's rate and
                // channel count.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = c.getOutputFormat();
                    openTrack(
                            format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    continue;
                }
                if (index < 0) {
                    return;
                }
                if (info.size > 0) {
                    ByteBuffer output = c.getOutputBuffer(index);
                    byte[] pcm = new byte[info.size];
                    ((Buffer) output).position(info.offset);
                    output.get(pcm, 0, info.size);
                    write(pcm);
                }
                c.releaseOutputBuffer(index, false);
            }
        }

        private void openTrack(int rate, int channels) {
            // An unchanged rate and channel count keeps the current track and its playback.
            if (track != null && rate == trackRate && channels == trackChannels) {
                return;
            }
            releaseTrack();
            // One channel uses the mono mask; any other count uses stereo.
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minimum = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack next = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate)
                            .setChannelMask(mask)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimum * 2, rate * channels * 2))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            next.setVolume(volume);
            track = next;
            trackRate = rate;
            trackChannels = channels;
            // A new track starts stopped, so it buffers again before playing.
            started = false;
            writtenFrames = 0;
        }

        private void write(byte[] pcm) {
            AudioTrack t = track;
            if (t == null) {
                return;
            }
            int written = 0;
            while (written < pcm.length && !cancelled) {
                // Non-blocking, so a full buffer returns 0 and the loop can notice cancel.
                int count = t.write(pcm, written, pcm.length - written,
                        AudioTrack.WRITE_NON_BLOCKING);
                if (count < 0) {
                    // Thrown to end the worker; run maps it to ERROR_DECODER.
                    throw new IllegalStateException("AudioTrack.write " + count);
                }
                written += count;
                // Bytes to frames at two bytes per sample, e.g. 4096 stereo bytes make 1024
                // frames.
                writtenFrames += count / (trackChannels * 2L);
                // At 44100 Hz playback starts once 26460 frames are written.
                if (!started && writtenFrames * 1000L >= trackRate * (long) START_BUFFER_MS) {
                    startTrack(t);
                }
                if (count == 0) {
                    // The track buffer is full: start playback if not yet
                    // started, then wait for room.
                    if (!started) {
                        startTrack(t);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        // The interrupt comes from cancel; the rest of this PCM is dropped.
                        return;
                    }
                }
            }
        }

        private void startTrack(AudioTrack t) {
            t.play();
            started = true;
            // onWorkerPlaying then resets the failure count and reports STATE_PLAYING.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onWorkerPlaying(Worker.this);
                }
            });
        }

        private void releaseCodec() {
            if (codec == null) {
                return;
            }
            try {
                // stop can throw when the codec is in an error state; release is still called.
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            codec.release();
            codec = null;
        }

        private void releaseTrack() {
            // The field is cleared first so applyVolume stops reaching the track that is being
            // released.
            AudioTrack t = track;
            track = null;
            if (t == null) {
                return;
            }
            try {
                // Pausing and flushing discard queued audio; a track in the wrong state throws
                // IllegalStateException, which is ignored.
                t.pause();
                t.flush();
            } catch (IllegalStateException ignored) {
            }
            t.release();
        }

        private void release() {
            releaseCodec();
            releaseTrack();
            HttpURLConnection c = connection;
            connection = null;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Mutable result of one header parse; the worker reuses two instances and keeps copies in
     * streamFormat.
     */
    private static final class Frame {
        int codec;
        int length;
        int sampleRate;
        int channels;
        int samples;
        // Header bits that must stay the same within one stream; the mp3
        // bitrate is left out.
        int key;
        // Adts specific.
        int headerLength;
        int objectType;
        int rateIndex;
        int channelConfig;
        /**
         * Raw data blocks in an ADTS frame, from the low two bits of byte 6 plus one.
         */
        int blocks;

        /**
         * Frames belong to the same stream when codec and key match, so MP3 bitrate changes keep
         * the sync.
         */
        boolean sameStream(Frame other) {
            return codec == other.codec && key == other.key;
        }
    }

    private static boolean parseMp3(byte[] data, int offset, Frame out) {
        // Reads four bytes from offset; the caller guarantees at least ten are available.
        int b1 = data[offset + 1] & 0xff;
        int b2 = data[offset + 2] & 0xff;
        int b3 = data[offset + 3] & 0xff;
        // Checks the 11 sync bits.
        if ((data[offset] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
            return false;
        }
        int version = (b1 >> 3) & 3;
        int layer = (b1 >> 1) & 3;
        int bitrateIndex = (b2 >> 4) & 0xf;
        int rateIndex = (b2 >> 2) & 3;
        int padding = (b2 >> 1) & 1;
        // Rejects the reserved version, layers other than Layer III, free-format and invalid
        // bitrates, and the reserved rate index.
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return false;
        }
        int bitrate = (version == 3 ? MP3_BITRATES_V1 : MP3_BITRATES_V2)[bitrateIndex] * 1000;
        int sampleRate = MP3_RATES[version][rateIndex];
        out.codec = CODEC_MP3;
        out.sampleRate = sampleRate;
        // Channel mode 3 is mono; the other modes carry two channels.
        out.channels = ((b3 >> 6) & 3) == 3 ? 1 : 2;
        out.samples = version == 3 ? 1152 : 576;
        // Sync, version and layer bits plus the sample rate index.
        out.key = ((b1 & 0xfe) << 8) | (b2 & 0x0c);
        int slot = version == 3 ? 144 : 72;
        // MPEG-1 at 128 kbps and 44100 Hz without padding gives 144 * 128000 / 44100 = 417 bytes.
        out.length = slot * bitrate / sampleRate + padding;
        return out.length > 4;
    }

    private static boolean parseAdts(byte[] data, int offset, Frame out) {
        // Reads seven bytes from offset, up to and including byte 6.
        int b1 = data[offset + 1] & 0xff;
        int b2 = data[offset + 2] & 0xff;
        int b3 = data[offset + 3] & 0xff;
        int b4 = data[offset + 4] & 0xff;
        int b5 = data[offset + 5] & 0xff;
        // The mask keeps the 12 sync bits and the layer bits, which must be zero, and ignores the
        // ID and protection bits.
        if ((data[offset] & 0xff) != 0xff || (b1 & 0xf6) != 0xf0) {
            return false;
        }
        int id = b1 & 0xf6;
        int profile = (b2 >> 6) & 3;
        int rateIndex = (b2 >> 2) & 0xf;
        // The 3-bit channel configuration spans bytes 2 and 3.
        int channels = ((b2 & 1) << 2) | ((b3 >> 6) & 3);
        // The 13-bit frame length counts the header as well.
        int length = ((b3 & 3) << 11) | (b4 << 3) | ((b5 >> 5) & 7);
        // A cleared protection-absent bit means a CRC follows, making the header 9 bytes instead
        // of 7.
        int headerLength = (b1 & 1) == 0 ? 9 : 7;
        if (rateIndex > 12 || channels == 0 || channels > 2 || profile == 3 || length <= headerLength) {
            return false;
        }
        out.codec = CODEC_AAC;
        out.sampleRate = AAC_RATES[rateIndex];
        out.channels = channels;
        out.samples = 1024;
        out.length = length;
        out.headerLength = headerLength;
        // The ADTS profile is the object type minus one, so LC profile 1 becomes object type 2.
        out.objectType = profile + 1;
        out.rateIndex = rateIndex;
        out.channelConfig = channels;
        out.blocks = (data[offset + 6] & 3) + 1;
        // Sync and layer bits, profile, sample rate index and channel
        // configuration; the id, protection and private bits are left out.
        out.key = (id << 16) | ((b2 & 0xfd) << 8) | (b3 & 0xc0);
        return true;
    }
}
