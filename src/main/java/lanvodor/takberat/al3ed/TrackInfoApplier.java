/*
 * Shows the track-info dialog for an item without fetched metadata. It closes dialog 3 and fills
 * the Audio516569 track-info fields from the item's title and description. Artist, album, year and
 * Shoutcast text are left empty, and it then opens dialog 2.
 */
package lanvodor.takberat.al3ed;

final class TrackInfoApplier
  implements Runnable
{
  final Audio516569 audio;
  final AudioItem item;

  TrackInfoApplier(Audio516569 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.pendingItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
