package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Keeps the item that was playing when the fetch started and hands the result on with it.
 */
final class Audio203502LoadListener
  implements TrackLoader.LoadListener
{
  final Audio203502 this$0;
  final AudioItem val$playingItem;

  Audio203502LoadListener(Audio203502 paramAudio203502, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio203502;
    this.val$playingItem = paramAudioItem;
  }

  @Override
  public final void onError(String html, int errcode)
  {
    switch (errcode)
    {
    default:
      return;
    // Only error codes -3 and -1 store the html. Every other code is ignored.
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo2)
  {
    this.this$0.showTrackInfo(this.val$playingItem, trackInfo2);
  }
}
