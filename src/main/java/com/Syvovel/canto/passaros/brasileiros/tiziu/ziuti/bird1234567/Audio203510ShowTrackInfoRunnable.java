package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203510ShowTrackInfoRunnable
  implements Runnable
{
  final Audio203510 audio;
  final AudioItem item;

  Audio203510ShowTrackInfoRunnable(Audio203510 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Shows the item without track info. Unlike the listener path, the lookup is ended before the
   * fields are filled.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(Audio203510.DIALOG_WAIT_FOR_TRACK_INFO_ID);
    audio.hideRefreshAction();
    audio.currentTrackTask = null;
    audio.gettingTrackItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(Audio203510.DIALOG_TRACK_INFO_ID);
  }
}
