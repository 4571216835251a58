package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Passes fetched metadata to the owner, and records the stream url on the owner for some status
 * codes.
 */
final class AudioMetadataListener implements TrackLoader.LoadListener {
    final Audio203436 owner;
    final AudioItem item;

    AudioMetadataListener(Audio203436 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Audio203436.handleMetadata(owner, item, info);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only -3 and -1 store the url on the owner; every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                owner.errorMessage = url;
                break;
            default:
                break;
        }
    }
}
