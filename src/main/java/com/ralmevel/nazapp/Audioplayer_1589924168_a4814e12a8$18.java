package com.ralmevel.nazapp;

final class Audioplayer_1589924168_a4814e12a8$18 implements Runnable {
    final Audioplayer_1589924168_a4814e12a8 this$0;
    final AudioItem val$item;

    Audioplayer_1589924168_a4814e12a8$18(Audioplayer_1589924168_a4814e12a8 outer, AudioItem audioItem) {
        this.this$0 = outer;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the info-ready callback, but with no track info. Artist, album, genre and
        // comment are always empty.
        this.this$0.removeDialog(3);
        Audioplayer_1589924168_a4814e12a8.access$5300(this.this$0);
        // Here access$5500 runs before the fields are set, unlike in the info-ready callback.
        Audioplayer_1589924168_a4814e12a8.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1589924168_a4814e12a8.access$5100(this.this$0);
        this.this$0.infoDialogRequested = true;
        // Dialog 2 is shown only after every info field is set.
        this.this$0.showDialog(2);
    }
}
