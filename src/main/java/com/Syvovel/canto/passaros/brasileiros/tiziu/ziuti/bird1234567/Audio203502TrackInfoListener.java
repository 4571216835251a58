/*
 * Track-info callback for one item. It closes the progress dialog and refresh action, then fills
 * the owner's track-info fields from the result and the item. When the result is null, artist,
 * album and year become empty strings. It clears the pending task and item, then opens the
 * track-info dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203502TrackInfoListener
  implements TrackInfoListener
{
  final Audio203502 owner;
  final AudioItem item;

  Audio203502TrackInfoListener(Audio203502 context, AudioItem audioItem)
  {
    this.owner = context;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio203502.DIALOG_GETTING_TRACK_INFO);
    this.owner.hideRefreshAction();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always blank here, and the description always comes from the item rather than the result.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Resets the scroll, so the dialog opens at the top.
    this.owner.trackInfoScrollY = 0;
    // Set before showDialog(DIALOG_TRACK_INFO).
    this.owner.showingTrackInfo = true;
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.showDialog(Audio203502.DIALOG_TRACK_INFO);
  }
}
