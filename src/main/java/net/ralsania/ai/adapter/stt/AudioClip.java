package net.ralsania.ai.adapter.stt;

/**
 * Recorded audio to transcribe, with the file name and media type it is uploaded under.
 */
public record AudioClip(byte[] data, String fileName, String mediaType) {

    /** A WAV recording. */
    public static AudioClip wav(byte[] aWav) {
        // This name and media type go into the upload's file part.
        return new AudioClip(aWav, "audio.wav", "audio/wav");
    }
}
