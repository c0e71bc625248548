package com.ralmevel.nazapp;

final class Audioplayer_1589924168_a4814e12a8$17 implements InfoListener {
    final AudioItem val$item;
    final Audioplayer_1589924168_a4814e12a8 this$0;

    Audioplayer_1589924168_a4814e12a8$17(Audioplayer_1589924168_a4814e12a8 outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onInfoReady(TrackInfo info) {
        // Closes dialog 3 before filling the info fields for dialog 2.
        this.this$0.removeDialog(3);
        Audioplayer_1589924168_a4814e12a8.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // With null info, artist, album and genre are emptied rather than keeping the previous
        // track's values.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, with or without info.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1589924168_a4814e12a8.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        Audioplayer_1589924168_a4814e12a8.access$5500(this.this$0);
        // All info fields are set before dialog 2 is shown.
        this.this$0.showDialog(2);
    }
}
