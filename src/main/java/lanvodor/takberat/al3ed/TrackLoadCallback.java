package lanvodor.takberat.al3ed;

/**
 * Listener of the stream info fetch: hands the metadata to Audio516569.showStreamInfo. For error
 * codes -3 and -1 it records the item's uri in lastBadHtml, so that stream is not queried again.
 * Other codes are ignored.
 */
final class TrackLoadCallback
  implements StreamInfoTask.Listener
{
  final Audio516569 audio;
  final AudioItem item;

  TrackLoadCallback(Audio516569 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackError(String response, int code)
  {
    switch (code)
    {
    case -3: 
    case -1: 
      this.audio.lastBadHtml = this.item.uri;
      break;
    default: 
      break;
    }
  }

  @Override
  public final void onTrackLoaded(StreamMetadata trackInfo)
  {
    this.audio.showStreamInfo(this.item, trackInfo);
  }
}
