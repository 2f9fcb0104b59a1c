package lanvodor.takberat.al3ed;

/** Type of the activity's playlistController field, which is only ever set to null. */
public interface PlaylistController {
}
