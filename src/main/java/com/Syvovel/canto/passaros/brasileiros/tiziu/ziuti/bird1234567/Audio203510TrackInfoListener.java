/*
 * Handles a track-info result for one AudioItem: it closes the wait dialog and refresh action,
 * fills the activity's trackInfo fields from the item and the result, clears the pending lookup,
 * then opens the track-info dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203510TrackInfoListener
  implements TrackInfoListener
{
  final Audio203510 audio;
  final AudioItem item;

  Audio203510TrackInfoListener(Audio203510 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(Audio203510.DIALOG_WAIT_FOR_TRACK_INFO_ID);
    audio.hideRefreshAction();
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year rather than nulls.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    // The lookup state is cleared only after every field is filled, and before showDialog.
    audio.currentTrackTask = null;
    audio.gettingTrackItem = null;
    audio.showDialog(Audio203510.DIALOG_TRACK_INFO_ID);
  }
}
