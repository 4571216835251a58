/*
 * Fills the owner's track fields from the AudioItem alone: the title becomes the track name, the
 * description becomes the path, and every tag field is blanked. It then marks the info as loaded
 * and replaces dialog 3 with dialog 2.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class AudioTrackInfoFallback implements Runnable {
   final Audio203436 owner;
   final AudioItem item;

   AudioTrackInfoFallback(Audio203436 audio, AudioItem audioItem) {
      owner = audio;
      item = audioItem;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Audio203436.clearTrackInfo(owner);
      Audio203436.refreshDisplay(owner);
      owner.trackName = item.title;
      owner.title = "";
      owner.artist = "";
      owner.album = "";
      owner.comment = "";
      owner.trackPath = item.description;
      Audio203436.updateTrackView(owner);
      owner.trackInfoLoaded = true;
      owner.showDialog(2);
   }
}
