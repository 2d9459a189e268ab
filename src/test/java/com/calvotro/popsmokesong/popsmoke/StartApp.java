package com.calvotro.popsmokesong.popsmoke;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start, run by ./start beside the track server of stubs/: AudioplayerActivity in
 * Robolectric, with AndroidPart playing Android's part. It taps the first track, which is
 * downloaded and played, prints the titles that the screen lists and writes a screenshot of the
 * screen to target/screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidPart android = new AndroidPart();
        android.bind(AudioCacheService.class);
        // Robolectric's MediaPlayer plays no sound: it takes any file as one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        android.activity = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        Activity activity = android.activity.get();
        RecyclerView list = activity.findViewById(R.id.track_list);
        TextView nowPlaying = activity.findViewById(R.id.now_playing);
        android.runUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        android.runUntil(() -> nowPlaying.length() > 0);

        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
        System.out.println("Now playing: " + nowPlaying.getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
