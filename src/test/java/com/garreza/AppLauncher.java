package com.garreza;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.garreza.activity.HomeActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (README), not part of the normal test run: starts the backend stand-in,
 * launches HomeActivity under Robolectric, lets the home tab load, prints the texts it shows and
 * writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("backend stand-in at " + TestSupport.backend().getBaseUrl());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // the first launch shows the "not to play" notice over the home screen: acknowledge it
        View gotIt = activity.findViewById(R.id.btnEndendi);
        if (gotIt != null) {
            gotIt.performClick();
        }
        TestSupport.waitUntil(() -> {
            RecyclerView rc = activity.findViewById(R.id.rcCategory);
            return rc != null && rc.getAdapter() != null && rc.getAdapter().getItemCount() > 0;
        });
        // let the delayed progress hiding run, then wait until the shown pictures have arrived
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            List<View> views = new ArrayList<>();
            collect(decor, views);
            long pictures = views.stream().filter(v -> v.getId() == R.id.imgGame).count();
            long loaded = views.stream().filter(v -> v.getId() == R.id.imgGame
                    && ((ImageView) v).getDrawable() != null
                    && ((ImageView) v).getDrawable().getClass().getSimpleName().equals("PicassoDrawable")).count();
            return pictures > 0 && loaded == pictures;
        });
        List<View> views = new ArrayList<>();
        collect(decor, views);
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println((v.getId() == R.id.txtCategory ? "" : "  ") + ((TextView) v).getText());
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + decor.getWidth() + "x" + decor.getHeight() + " -> " + png.getAbsolutePath());
    }

    /** The shown views in drawing order. */
    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
