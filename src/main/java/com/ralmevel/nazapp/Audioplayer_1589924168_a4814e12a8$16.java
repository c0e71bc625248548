package com.ralmevel.nazapp;

final class Audioplayer_1589924168_a4814e12a8$16 implements DownloadListener.Callback {
    final Audioplayer_1589924168_a4814e12a8 this$0;
    final AudioItem val$item;

    Audioplayer_1589924168_a4814e12a8$16(Audioplayer_1589924168_a4814e12a8 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult result) {
        // Passes the captured item with the result to the outer class.
        Audioplayer_1589924168_a4814e12a8.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onLoadResult(String result, int resultCode) {
        // Only result codes -3 and -1 store the message; all other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.loadErrorMessage = result;
        }
    }
}
