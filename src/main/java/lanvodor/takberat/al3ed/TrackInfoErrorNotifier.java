package lanvodor.takberat.al3ed;

import android.widget.Toast;

final class TrackInfoErrorNotifier
  implements Runnable
{
  final Audio516569 audio;

  TrackInfoErrorNotifier(Audio516569 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is closed first so the toast is not left behind it.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
