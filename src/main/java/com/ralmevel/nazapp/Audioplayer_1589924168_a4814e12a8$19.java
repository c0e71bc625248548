package com.ralmevel.nazapp;

import android.widget.Toast;

final class Audioplayer_1589924168_a4814e12a8$19 implements Runnable {
    final Audioplayer_1589924168_a4814e12a8 this$0;

    Audioplayer_1589924168_a4814e12a8$19(Audioplayer_1589924168_a4814e12a8 outer) {
        this.this$0 = outer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
