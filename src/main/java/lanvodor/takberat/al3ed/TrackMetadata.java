/*
 * Plain mutable holder; each field stays null until a caller sets it.
 */
package lanvodor.takberat.al3ed;

/**
 * Artist, album and year of a track, as shown in the track info dialog.
 */
class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
