/*
 * An immutable holder that carries one TrackFormat for an audio track.
 */
package unnamed;

public final class AudioFormatInfo {
    public final TrackFormat trackFormat;

    public AudioFormatInfo(TrackFormat trackFormat) {
        this.trackFormat = trackFormat;
    }
}
