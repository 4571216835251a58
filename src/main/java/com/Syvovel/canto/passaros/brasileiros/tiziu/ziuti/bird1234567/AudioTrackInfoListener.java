/*
 * Receives fetched TrackInfo and fills the owner's fields. Title, artist and album come from the
 * info, or are set to empty strings when the info is null. The track name and path always come
 * from the AudioItem, and the comment is cleared. It then updates the view, marks the info as
 * loaded, refreshes the display and shows dialog 2.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class AudioTrackInfoListener implements TrackInfoListener {
   final Audio203436 owner;
   final AudioItem item;

   AudioTrackInfoListener(Audio203436 audio, AudioItem audioItem) {
      owner = audio;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      Audio203436.clearTrackInfo(owner);
      owner.trackName = item.title;
      if (trackInfo != null) {
         owner.title = trackInfo.title;
         owner.artist = trackInfo.artist;
         owner.album = trackInfo.album;
      } else {
         owner.title = "";
         owner.artist = "";
         owner.album = "";
      }

      owner.comment = "";
      owner.trackPath = item.description;
      Audio203436.updateTrackView(owner);
      owner.trackInfoLoaded = true;
      Audio203436.refreshDisplay(owner);
      owner.showDialog(2);
   }
}
