package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203502ShowTrackInfoRunnable
  implements Runnable
{
  final Audio203502 this$0;
  final AudioItem val$item;

  Audio203502ShowTrackInfoRunnable(Audio203502 paramAudio203502, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio203502;
    this.val$item = paramAudioItem;
  }

  /**
   * Shows dialog 2 with only the item's title and description. All other fields are blanked.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // Set before showDialog(2).
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
