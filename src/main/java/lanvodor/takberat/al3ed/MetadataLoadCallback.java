/*
 * Receives the loaded metadata for an item and closes dialog 3. It then copies the item's title
 * and description, plus the metadata's artist, album and year, into the Audio516569 track-info
 * fields, using empty strings when the metadata is null. Finally it resets the scroll position and
 * opens dialog 2.
 */
package lanvodor.takberat.al3ed;

final class MetadataLoadCallback
  implements DialogCallback
{
  final Audio516569 audio;
  final AudioItem item;

  MetadataLoadCallback(Audio516569 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.pendingItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
  }
}
