package net.ralsania.dataviewer.ai.voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.jspecify.annotations.Nullable;

/**
 * Push-to-talk microphone capture to a mono 16 kHz 16-bit PCM WAV.
 * <p>
 * Captures mono 16 kHz, signed 16-bit, little-endian PCM.
 * Capture loop runs on a daemon thread so the EDT never blocks during reads.
 * <p>
 * <strong>Lifecycle:</strong> {@link #start()} → (hold) → {@link #stop()} returns
 * the WAV bytes. Calling {@link #abort()} between the two stops without
 * producing output.
 */
public final class MicRecorder {

    private static final System.Logger LOGGER = System.getLogger(MicRecorder.class.getName());

    public static final float SAMPLE_RATE = 16_000f;
    public static final int SAMPLE_SIZE_BITS = 16;
    public static final int CHANNELS = 1;

    /** ~128 ms chunks at 16 kHz / 16-bit / mono. */
    private static final int READ_CHUNK_BYTES = 4096;

    /** Energy-trim frame size in samples (~20 ms at {@link #SAMPLE_RATE}). */
    private static final int TRIM_FRAME_SAMPLES = 320;

    /** Default voice-activity threshold, dBFS. */
    public static final double DEFAULT_TRIM_THRESHOLD_DBFS = -40.0;

    /** Pad kept around the voiced range so word onsets/tails are not clipped. */
    private static final int TRIM_GUARD_MS = 100;

    private final AudioFormat format = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_BITS,
            CHANNELS, true, /* bigEndian */ false);

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final boolean trimSilence;
    private final double voiceThresholdDbfs;
    private final @Nullable String preferredMicrophoneId;

    private volatile @Nullable TargetDataLine line;
    private @Nullable Thread captureThread;
    private volatile boolean recording;
    private volatile @Nullable IOException captureError;

    public MicRecorder() {
        this(false, null, DEFAULT_TRIM_THRESHOLD_DBFS);
    }

    /**
     * @param aTrimSilence whether {@link #stop()} runs voice-activity trimming
     */
    public MicRecorder(boolean aTrimSilence) {
        this(aTrimSilence, null, DEFAULT_TRIM_THRESHOLD_DBFS);
    }

    /**
     * @param aTrimSilence whether {@link #stop()} runs {@link #findVoiceRange}
     *                     on the captured PCM and returns a trimmed WAV
     * @param aPreferredMicrophoneId
     *                     stable mixer identifier captured at construction
     *                     (see {@link #identifierFor}); {@code null} or blank
     *                     asks the JVM for the default. If the preferred mixer
     *                     has disappeared from the system (USB unplug, BT
     *                     disconnect) we fall back to the default with an INFO log.
     */
    public MicRecorder(boolean aTrimSilence, @Nullable String aPreferredMicrophoneId) {
        this(aTrimSilence, aPreferredMicrophoneId, DEFAULT_TRIM_THRESHOLD_DBFS);
    }

    /**
     * @param aTrimSilence          whether {@link #stop()} runs voice-activity trimming
     * @param aPreferredMicrophoneId see {@link #MicRecorder(boolean, String)}
     * @param aVoiceThresholdDbfs   voice-activity threshold in dBFS (see {@link #findVoiceRange})
     */
    public MicRecorder(boolean aTrimSilence, @Nullable String aPreferredMicrophoneId,
            double aVoiceThresholdDbfs) {
        trimSilence = aTrimSilence;
        preferredMicrophoneId = aPreferredMicrophoneId;
        voiceThresholdDbfs = aVoiceThresholdDbfs;
    }

    /** Stable, persistence-safe identifier for a mixer (must match {@link #listAvailableMicrophones()}). */
    public static String identifierFor(Mixer.@Nullable Info aInfo) {
        if (aInfo == null) {
            return "";
        }
        // This form must stay in step with findMixerInfo, which matches stored identifiers against
        // it exactly.
        return aInfo.getName() + "|" + aInfo.getVendor();
    }

    /** Display label + identifier for the microphone picker. */
    public record MicrophoneOption(String id, String label, Mixer.@Nullable Info mixerInfo) {
    }

    /**
     * List mixers whose audio lines support 16 kHz mono 16-bit PCM in
     * {@link TargetDataLine} mode. The first entry is always a synthetic
     * "Default" with an empty identifier so the combo always has a sensible
     * fallback even when no real candidates are found.
     */
    public static List<MicrophoneOption> listAvailableMicrophones() {
        AudioFormat probe = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_BITS, CHANNELS, true, false);
        DataLine.Info dli = new DataLine.Info(TargetDataLine.class, probe);
        List<MicrophoneOption> out = new ArrayList<>();
        // The empty identifier makes findMixerInfo return null, so choosing Default selects the
        // system default line.
        out.add(new MicrophoneOption("", "Default", null));
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                javax.sound.sampled.Mixer mixer = AudioSystem.getMixer(mi);
                if (mixer.isLineSupported(dli)) {
                    out.add(new MicrophoneOption(identifierFor(mi), mi.getName(), mi));
                }
            } catch (RuntimeException ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "Skipping mixer " + mi + ": " + ex.getMessage());
            }
        }
        return out;
    }

    /**
     * Resolve a persisted mixer identifier back to the current {@link javax.sound.sampled.Mixer.Info}.
     * Returns {@code null} when the identifier isn't present on this system
     * (caller should fall back to the default mixer).
     */
    static Mixer.@Nullable Info findMixerInfo(@Nullable String aIdentifier) {
        if (aIdentifier == null || aIdentifier.isBlank()) {
            return null;
        }
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            if (identifierFor(mi).equals(aIdentifier)) {
                return mi;
            }
        }
        return null;
    }

    /**
     * Open the microphone and start capturing in the background.
     *
     * @throws LineUnavailableException when no supported input line is available
     *                                  on the default (or preferred) mixer
     */
    public synchronized void start() throws LineUnavailableException {
        // A second start while recording keeps the current line and buffer untouched.
        if (recording) {
            return;
        }
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        line = null;
        if (preferredMicrophoneId != null && !preferredMicrophoneId.isBlank()) {
            Mixer.Info preferredInfo = findMixerInfo(preferredMicrophoneId);
            if (preferredInfo != null) {
                try {
                    javax.sound.sampled.Mixer mixer = AudioSystem.getMixer(preferredInfo);
                    if (mixer.isLineSupported(info)) {
                        line = (TargetDataLine) mixer.getLine(info);
                    }
                } catch (RuntimeException | LineUnavailableException ex) {
                    LOGGER.log(System.Logger.Level.INFO,
                            "Preferred microphone '" + preferredMicrophoneId
                                    + "' unavailable, falling back to default: " + ex.getMessage());
                    line = null;
                }
            } else {
                LOGGER.log(System.Logger.Level.INFO,
                        "Preferred microphone '" + preferredMicrophoneId + "' not found, falling back to default.");
            }
        }
        // Reached when no preference is set, the preferred mixer is gone, does not support the
        // format, or failed to give a line.
        if (line == null) {
            if (!AudioSystem.isLineSupported(info)) {
                throw new LineUnavailableException(
                        "No microphone supports 16 kHz mono 16-bit PCM on this system.");
            }
            line = (TargetDataLine) AudioSystem.getLine(info);
        }
        line.open(format);
        line.start();
        // recording is set before the thread starts, because the capture loop exits at once when
        // it sees false.
        recording = true;
        // Buffer reset and error clear happen before the new thread runs, so no data or failure
        // from an earlier take leaks into this one.
        buffer.reset();
        captureError = null;
        captureThread = new Thread(this::captureLoop, "ralsania-mic-recorder");
        captureThread.setDaemon(true);
        captureThread.start();
    }

    private void captureLoop() {
        byte[] chunk = new byte[READ_CHUNK_BYTES];
        // The line is copied once so the loop keeps reading it even after stop or abort clears the
        // field.
        TargetDataLine activeLine = Objects.requireNonNull(line, "capture line not opened");
        try {
            while (recording) {
                int n = activeLine.read(chunk, 0, chunk.length);
                if (n > 0) {
                    // The buffer is locked because stop reads it from another thread.
                    synchronized (buffer) {
                        buffer.write(chunk, 0, n);
                    }
                }
            }
        } catch (RuntimeException ex) {
            captureError = new IOException("Microphone capture failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * @param wav      RIFF/WAVE bytes ready to POST
     * @param hasVoice {@code false} when {@link #trimSilence} was on and no frame
     *                 exceeded the voice-activity threshold — the caller can
     *                 skip the transcription round-trip entirely
     */
    public record Recording(byte[] wav, boolean hasVoice) {

        /** Compares the WAV bytes by content rather than by array identity. */
        @Override
        public boolean equals(Object aOther) {
            if (this == aOther) {
                return true;
            }
            if (aOther instanceof Recording other) {
                return hasVoice == other.hasVoice() && Arrays.equals(wav, other.wav());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hash combines the same fields equals compares, so content-equal recordings hash
            // alike.
            return 31 * Arrays.hashCode(wav) + Boolean.hashCode(hasVoice);
        }

        @Override
        public String toString() {
            // The array contents are left out of the text; only their length is shown.
            return "Recording[wav=byte[" + (wav == null ? 0 : wav.length) + "], hasVoice=" + hasVoice + "]";
        }
    }

    /**
     * Stop recording, finalise the WAV stream, and return the bytes.
     * <p>
     * Safe to call after a brief tap (the buffer may be empty); the result
     * is a minimal WAV header with no PCM samples — caller can detect this
     * by checking {@code wav.length}.
     *
     * @throws IOException on stream read / write failure (rare)
     */
    public synchronized Recording stop() throws IOException {
        // Without an active take this returns a header-only WAV, letting a stop with no start
        // still give a result.
        if (!recording && line == null) {
            return new Recording(wrapAsWav(new byte[0]), false);
        }
        // Clearing the flag first ends the read loop; the join then waits at most 2 s, after which
        // stop carries on with whatever was buffered.
        recording = false;
        if (captureThread != null) {
            try {
                captureThread.join(2_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.log(System.Logger.Level.WARNING, "Interrupted while waiting for capture thread");
            }
            captureThread = null;
        }
        if (line != null) {
            try {
                line.stop();
                // After stop, data already captured is read out of the line before it is closed.
                int pending = line.available();
                byte[] rest = new byte[pending - pending % format.getFrameSize()];
                int got = line.read(rest, 0, rest.length);
                if (got > 0) {
                    synchronized (buffer) {
                        buffer.write(rest, 0, got);
                    }
                }
                line.close();
            } catch (RuntimeException ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "Error closing mic line", ex);
            }
            line = null;
        }
        // A capture failure takes priority over any audio buffered before it.
        if (captureError != null) {
            throw captureError;
        }
        byte[] raw;
        synchronized (buffer) {
            raw = buffer.toByteArray();
        }
        boolean hasVoice = true;
        if (trimSilence) {
            int[] voiceRange = findVoiceRange(raw, voiceThresholdDbfs);
            // With trimming off, hasVoice is always true; with it on, a take with no voiced frame
            // is returned untrimmed but flagged false.
            hasVoice = voiceRange != null;
            if (voiceRange != null) {
                raw = trimToVoiceRange(raw, voiceRange);
            }
        }
        return new Recording(wrapAsWav(raw), hasVoice);
    }

    /**
     * Find the frame range containing voice activity in {@code aPcm}.
     * <p>
     * Applies a simple energy threshold on a 16-bit mono PCM buffer (16 kHz):
     * a frame is voiced when its RMS exceeds {@code 10^(thresholdDbfs/20)}
     * of full-scale. Cheap (no FFT) and good enough to drop leading/trailing
     * dead time — pauses between words stay inside the returned range.
     *
     * @param aPcm         raw little-endian signed PCM, no WAV header
     * @param aThresholdDbfs
     *                     voice-activity threshold in dBFS (full scale = 0 dB,
     *                     pure silence = -∞). Typical values: -40 dB.
     * @return inclusive {@code [firstVoiceFrame, lastVoiceFrame]}, or {@code null} when no frame cleared the threshold
     */
    static int @Nullable [] findVoiceRange(byte[] aPcm, double aThresholdDbfs) {
        final int bytesPerSample = SAMPLE_SIZE_BITS / 8;
        final int frameBytes = TRIM_FRAME_SAMPLES * bytesPerSample * CHANNELS;
        // An odd trailing byte is ignored; fewer than 2 bytes means no samples and a null result.
        final int totalSamples = aPcm.length / bytesPerSample;
        if (totalSamples <= 0) {
            return null;
        }
        final double fullScale = 32_768.0; // |Short.MIN_VALUE| — also makes 0 dBFS map to 1.0
        // At -40 dBFS this gives 10^-2 * 32768 = 327.68, so a frame needs RMS above about 328.
        final double linearThreshold = Math.pow(10.0, aThresholdDbfs / 20.0) * fullScale;
        // Comparing mean squares against the squared threshold avoids a square root per frame.
        final double thresholdSquared = linearThreshold * linearThreshold;
        final int fullFrameCount = aPcm.length / frameBytes;
        final int tailSamples = (totalSamples - fullFrameCount * TRIM_FRAME_SAMPLES);
        // A final partial frame still counts, e.g. 700 samples give 2 full frames plus a 60-sample
        // tail, 3 frames in all.
        final int totalFrames = fullFrameCount + (tailSamples > 0 ? 1 : 0);
        int firstVoiceFrame = -1;
        int lastVoiceFrame = -1;
        for (int f = 0; f < totalFrames; f++) {
            final int samplesInFrame = f < fullFrameCount ? TRIM_FRAME_SAMPLES : tailSamples;
            final int base = f * frameBytes;
            long sumSquares = 0L;
            for (int i = 0; i < samplesInFrame; i++) {
                int lo = aPcm[base + 2 * i] & 0xff;
                int hi = aPcm[base + 2 * i + 1]; // keep sign for the high byte
                // Low byte first since the format is little-endian; the high byte keeps its sign,
                // giving -32768..32767.
                int sample = (hi << 8) | lo;
                // The long cast keeps a frame of full-scale samples from overflowing: 320 *
                // 32768^2 exceeds the int range.
                sumSquares += (long) sample * sample;
            }
            double meanSquare = (double) sumSquares / samplesInFrame;
            if (meanSquare > thresholdSquared) {
                if (firstVoiceFrame < 0) {
                    firstVoiceFrame = f;
                }
                lastVoiceFrame = f;
            }
        }
        if (firstVoiceFrame < 0) {
            return null;
        }
        return new int[]{firstVoiceFrame, lastVoiceFrame};
    }

    /**
     * Slice {@code aPcm} down to {@code aRange} ± {@link #TRIM_GUARD_MS} guard time.
     */
    static byte[] trimToVoiceRange(byte[] aPcm, int[] aRange) {
        final int bytesPerSample = SAMPLE_SIZE_BITS / 8;
        final int frameBytes = TRIM_FRAME_SAMPLES * bytesPerSample * CHANNELS;
        // 16000 * 100 / 1000 * 2 gives 3200 bytes of guard on each side.
        final int guardBytes = (int) ((long) SAMPLE_RATE * TRIM_GUARD_MS / 1000L
                * bytesPerSample * CHANNELS);
        int startByte = Math.max(0, aRange[0] * frameBytes - guardBytes);
        // The end is one frame past the last voiced one so that frame is kept whole; both ends are
        // clamped to the buffer.
        int endByte = Math.min(aPcm.length, (aRange[1] + 1) * frameBytes + guardBytes);
        // Sample-align (2-byte boundaries) so we never produce a half sample.
        startByte -= startByte % bytesPerSample;
        endByte -= endByte % bytesPerSample;
        // Don't return tiny slivers — if the trim would leave less than ~50 ms, ship the original.
        int trimmedLen = endByte - startByte;
        // 16000 * 50 / 1000 * 2 gives 1600 bytes; a slice shorter than that returns the input
        // unchanged.
        int minKeepBytes = (int) ((long) SAMPLE_RATE * 50L / 1000L * bytesPerSample * CHANNELS);
        if (trimmedLen < minKeepBytes) {
            return aPcm;
        }
        byte[] out = new byte[trimmedLen];
        System.arraycopy(aPcm, startByte, out, 0, trimmedLen);
        return out;
    }

    /**
     * Stop the recorder without producing output. Safe to call from any thread.
     */
    public synchronized void abort() {
        // Clearing the flag lets the capture loop end; the buffer is left as is and is reset by
        // the next start.
        recording = false;
        if (line != null) {
            try {
                line.stop();
                line.close();
            } catch (RuntimeException ex) {
                LOGGER.log(System.Logger.Level.DEBUG, "Error aborting mic line", ex);
            }
            line = null;
        }
    }

    private byte[] wrapAsWav(byte[] aRawPcm) throws IOException {
        // Frame size is 2 bytes for mono 16-bit, so an odd trailing byte is not counted in the
        // frame length.
        long frameLength = aRawPcm.length / format.getFrameSize();
        try (ByteArrayInputStream pcmIn = new ByteArrayInputStream(aRawPcm);
             AudioInputStream ais = new AudioInputStream(pcmIn, format, frameLength);
             ByteArrayOutputStream wavOut = new ByteArrayOutputStream(aRawPcm.length + 64)) {
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, wavOut);
            return wavOut.toByteArray();
        }
    }

    public boolean isRecording() {
        return recording;
    }
}
