package lanvodor.takberat.al3ed;

/**
 * Receives the tags read for the track info dialog.
 */
interface DialogCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
