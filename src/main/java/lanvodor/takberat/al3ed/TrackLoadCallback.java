package lanvodor.takberat.al3ed;

/**
 * Hands a loaded track to Audio516569. For error codes -3 and -1 it keeps the response text in
 * lastBadHtml. Other codes are ignored.
 */
final class TrackLoadCallback
  implements TrackInfoLoader.TrackCallback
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
      this.audio.lastBadHtml = response;
      break;
    default: 
      break;
    }
  }

  @Override
  public final void onTrackLoaded(TrackInfo trackInfo)
  {
    Audio516569.access$3300(this.audio, this.item, trackInfo);
  }
}
