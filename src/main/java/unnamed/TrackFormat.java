/*
 * Holds a track's sample MIME type; the tests create TrueHD state only for audio/true-hd.
 */
package unnamed;

public final class TrackFormat {
    public final String sampleMimeType;

    public TrackFormat(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
