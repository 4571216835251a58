package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203498$16 implements MetadataFetchTask.ResultListener {
    final Audio203498 owner;
    final AudioItem audioItem;

    Audio203498$16(Audio203498 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // The result is passed to the owner together with the item this listener was created for.
        Audio203498.access$3100(owner, audioItem, trackInfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message as trackInfoError. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.trackInfoError = message;
                break;
            default:
                break;
        }
    }
}
