/*
 * Holds the state for one audio track: the format, buffer and reader are fixed, listener and
 * retryCount can change, and a TrueHdDecoder exists only for audio/true-hd tracks.
 */
package unnamed;

public final class AudioTrackState {
    public final AudioFormatInfo format;

    public final SampleBuffer buffer;

    public final SampleReader reader;

    public Listener listener;

    public int retryCount;

    public final TrueHdDecoder trueHdInfo;

    public AudioTrackState(AudioFormatInfo format, SampleBuffer buffer, SampleReader reader) {
        this.format = format;
        this.buffer = buffer;
        this.reader = reader;
        trueHdInfo =
                "audio/true-hd".equals(format.trackFormat.sampleMimeType)
                        ? new TrueHdDecoder()
                        : null;
    }
}
