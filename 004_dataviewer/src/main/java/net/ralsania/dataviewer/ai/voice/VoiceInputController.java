package net.ralsania.dataviewer.ai.voice;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.LineUnavailableException;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.stt.AudioClip;
import net.ralsania.ai.adapter.stt.WhisperAdapter;
import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ai.AiAgentService;
import net.ralsania.dataviewer.ai.AiConfig;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.AiPolicy;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.web.api.http.HttpTransport;
import net.ralsania.web.api.http.JdkHttpTransport;

import org.jspecify.annotations.Nullable;

/**
 * Push-to-talk voice input: records from the microphone and transcribes the
 * recording with Whisper.
 *
 * <p>The controller implements a simple state machine:
 * {@code IDLE → RECORDING → TRANSCRIBING → IDLE}. Transcription runs on a
 * dedicated single-thread {@link ExecutorService} that calls
 * {@link WhisperAdapter#transcribe(AudioClip, String, AtomicBoolean)}; its
 * result is posted back through the registered {@link Callbacks} via
 * {@link AWTExecutor#E}.</p>
 */
public final class VoiceInputController {

	private static final System.Logger LOGGER = System.getLogger(VoiceInputController.class.getName());

	/** Minimum recording length we will actually transcribe. */
	private static final long MIN_RECORDING_MS = 150L;

	/**
	 * Callback surface the UI implements. Recording ticks and transcription
	 * results are delivered via {@link AWTExecutor#E}.
	 */
	public interface Callbacks {

		void onRecordingStarted();

		void onRecordingTick(int durationSeconds);

		void onRecordingStopped();

		void onTranscribed(String text);

		void onError(@Nullable String message);
	}

	private enum State {
		IDLE, RECORDING, TRANSCRIBING
	}

	private final Callbacks callbacks;

	private final ExecutorService transcribeExec;

	private final ScheduledExecutorService tickExec;

	/** Single shared {@link HttpTransport} reused across every transcription request. */
	private final HttpTransport sharedTransport;

	private volatile State state = State.IDLE;

	private @Nullable MicRecorder recorder;

	private volatile long recordingStartMillis;

	private @Nullable ScheduledFuture<?> tickHandle;

	public VoiceInputController(final Callbacks aCallbacks) {
		this.callbacks = aCallbacks;
		this.sharedTransport = new JdkHttpTransport();
		// Daemon threads so pending transcriptions or ticks do not keep the JVM alive on exit.
		this.transcribeExec = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "ralsania-voice-transcribe");
			t.setDaemon(true);
			return t;
		});
		this.tickExec = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ralsania-voice-tick");
			t.setDaemon(true);
			return t;
		});
	}

	/** Checks whether a Whisper API key is configured. */
	public static boolean isConfigured() {
		return !CDT.isBlankOrNull(AiAgentService.retrieveWhisperApiKey());
	}

	/** Whether voice input is switched on in the AI settings, as the data access policy reads it. */
	public static boolean isEnabled() {
		return AiPolicy.fromConfig(AiConfig.current()).enabled(AiFeature.VOICE);
	}

	/** Begin a new recording. */
	public synchronized void press() {
		if (this.state != State.IDLE) {
			return;
		}
		if (!isEnabled()) {
			this.callbacks.onError("switched off in the AI settings.");
			return;
		}
		if (!isConfigured()) {
			this.callbacks.onError("Whisper API key not configured. Open AI Options to set one.");
			return;
		}
		try {
			AppConfig cfg = AppConfig.get();
			this.recorder = new MicRecorder(cfg.whisperTrimSilence.value(), cfg.whisperMicrophone.getOrDefault(""),
					cfg.whisperVoiceThresholdDbfs.value());
			this.recorder.start();
			this.recordingStartMillis = System.currentTimeMillis();
			this.state = State.RECORDING;
			this.callbacks.onRecordingStarted();
			// The first tick fires one second after recording starts and then every second;
			// release() cancels it without interrupting a tick in progress.
			this.tickHandle = this.tickExec.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
		} catch (LineUnavailableException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "Microphone unavailable", ex);
			this.callbacks.onError("Microphone unavailable: " + ex.getMessage());
			this.recorder = null;
			// On any start failure the controller returns to IDLE with no recorder, so the next
			// press() can retry.
			this.state = State.IDLE;
		} catch (RuntimeException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "Failed to start recording", ex);
			this.callbacks.onError("Failed to start recording: " + ex.getMessage());
			this.recorder = null;
			this.state = State.IDLE;
		}
	}

	private void tick() {
		if (this.state != State.RECORDING) {
			return;
		}
		// Whole seconds since press(), truncated; for example 2,900 ms elapsed gives a tick of 2.
		int seconds = (int) ((System.currentTimeMillis() - this.recordingStartMillis) / 1000L);
		AWTExecutor.E.execute(() -> this.callbacks.onRecordingTick(seconds));
	}

	/**
	 * Stop the current recording and, if it is long enough and contains
	 * voice, dispatch the buffered WAV to Whisper. No-op if the controller is
	 * not currently recording (e.g. release-before-press).
	 */
	public synchronized void release() {
		if (this.state != State.RECORDING) {
			return;
		}
		if (this.tickHandle != null) {
			this.tickHandle.cancel(false);
			this.tickHandle = null;
		}
		long elapsed = System.currentTimeMillis() - this.recordingStartMillis;
		MicRecorder current = Objects.requireNonNull(this.recorder, "recorder must be set while RECORDING");
		// The recorder is cleared before stop() so that no path, including an IOException, leaves
		// a stale recorder behind.
		this.recorder = null;

		MicRecorder.Recording recording;
		try {
			recording = current.stop();
		} catch (IOException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "Mic capture failed", ex);
			this.state = State.IDLE;
			this.callbacks.onRecordingStopped();
			this.callbacks.onError("Recording failed: " + ex.getMessage());
			return;
		}
		this.callbacks.onRecordingStopped();
		// Recordings under 150 ms are dropped silently after onRecordingStopped, with no error, so
		// a quick tap does nothing.
		if (elapsed < MIN_RECORDING_MS) {
			this.state = State.IDLE;
			return;
		}
		byte[] wavBytes = recording.wav();
		// A WAV header is 44 bytes, so a clip of that length or less carries no samples and is not
		// worth sending.
		if (wavBytes == null || wavBytes.length <= 44) {
			this.state = State.IDLE;
			this.callbacks.onError("No audio captured. Speak into the microphone and try again.");
			return;
		}
		// Skip the Whisper round-trip when the recording contains no voice.
		if (!recording.hasVoice()) {
			this.state = State.IDLE;
			this.callbacks.onTranscribed("");
			return;
		}
		// The state stays TRANSCRIBING until doTranscribe posts its result, so press() ignores new
		// presses while a request is in flight.
		this.state = State.TRANSCRIBING;
		this.transcribeExec.submit(() -> doTranscribe(wavBytes));
	}

	private void doTranscribe(final byte[] aWavBytes) {
		try {
			String apiKey = AiAgentService.retrieveWhisperApiKey();
			String apiUrl = AiAgentService.retrieveWhisperApiUrl();
			String apiModel = AiAgentService.retrieveWhisperApiModel();
			String language = AiAgentService.retrieveWhisperLanguage();

			// The adapter is rebuilt per request so changed key, URL or model settings apply on
			// the next transcription, while the HTTP transport is reused.
			WhisperAdapter.Builder b = WhisperAdapter.builder().apiKey(apiKey).transport(this.sharedTransport);
			if (!CDT.isBlankOrNull(apiUrl)) {
				b.endpoint(apiUrl);
			}
			if (!CDT.isBlankOrNull(apiModel)) {
				b.model(apiModel);
			}
			WhisperAdapter adapter = b.build();
			// A blank language is passed as null so the adapter is not given an empty language
			// code.
			String lang = CDT.isBlankOrNull(language) ? null : language;
			// A fresh, never-set cancel flag means a transcription cannot be aborted once
			// submitted.
			String text = adapter.transcribe(AudioClip.wav(aWavBytes), lang, new AtomicBoolean(false));
			// State is reset on the AWT executor together with the callback, so the UI sees IDLE
			// exactly when it receives the result or the error.
			AWTExecutor.E.execute(() -> {
				this.state = State.IDLE;
				this.callbacks.onTranscribed(text == null ? "" : text);
			});
		} catch (LlmException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "Whisper transcription failed", ex);
			AWTExecutor.E.execute(() -> {
				this.state = State.IDLE;
				this.callbacks.onError(ex.getMessage());
			});
		} catch (RuntimeException ex) {
			LOGGER.log(System.Logger.Level.ERROR, "Whisper transcription crashed", ex);
			AWTExecutor.E.execute(() -> {
				this.state = State.IDLE;
				this.callbacks.onError("Transcription failed: "
						+ (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
			});
		}
	}

	/** {@code true} when a new recording can be started. */
	public boolean isIdle() {
		return this.state == State.IDLE;
	}

	/** Whether transcribed text should be sent automatically, as configured in {@link AppConfig}. */
	public static boolean isAutoSendEnabled() {
		return AppConfig.get().aiVoiceAutoSend.value();
	}
}
