/*
 * Forwards TrackLoader results for one AudioItem to Audio203510: a load shows the track info, and
 * an error may record its html.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203510LoadListener
  implements TrackLoader.LoadListener
{
  final Audio203510 audio;
  final AudioItem item;

  Audio203510LoadListener(Audio203510 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    audio.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 fall past the switch to store the html; any other code returns at once.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    audio.lastBadHtml = html;
  }
}
