/*
 * Runnable that shows the Audio203502 track info dialog without fetched metadata: it removes the
 * getting-track-info dialog, hides the refresh action, drops the pending lookup and fills the
 * fields from the item alone.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203502ShowTrackInfoRunnable
  implements Runnable
{
  final Audio203502 owner;
  final AudioItem item;

  Audio203502ShowTrackInfoRunnable(Audio203502 context, AudioItem audioItem)
  {
    this.owner = context;
    this.item = audioItem;
  }

  /**
   * Shows dialog 2 with only the item's title and description. All other fields are blanked.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio203502.DIALOG_GETTING_TRACK_INFO);
    this.owner.hideRefreshAction();
    // Both references to the pending lookup are cleared before any info field is set.
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Set before showDialog(DIALOG_TRACK_INFO).
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio203502.DIALOG_TRACK_INFO);
  }
}
