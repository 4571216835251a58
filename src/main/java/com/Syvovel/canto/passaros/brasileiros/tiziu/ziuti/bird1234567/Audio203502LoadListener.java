/*
 * Load callback for one item. On success it hands the track info to the owner for display. For
 * error codes -1 and -3 it stores the returned html in the owner's lastBadHtml, and it ignores
 * every other code.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203502LoadListener
  implements TrackLoader.LoadListener
{
  final Audio203502 owner;
  final AudioItem item;

  Audio203502LoadListener(Audio203502 context, AudioItem audioItem)
  {
    this.owner = context;
    this.item = audioItem;
  }

  @Override
  public final void onError(String html, int errcode)
  {
    switch (errcode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo2)
  {
    this.owner.showTrackInfo(this.item, trackInfo2);
  }
}
