package com.fenrevel.audiobooks2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app under Robolectric as the launcher icon would, with the host's part
 * (and the catalog server's replacement) done by Host, then writes a picture of the screen and
 * prints what it shows.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch();
        host.settle(2000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File picture = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView rows = activity.findViewById(R.id.list_view);
        for (int i = 0; i < rows.getChildCount(); i++)
            System.out.println("  " + ((TextView) rows.getChildAt(i)).getText());
        TextView error = activity.findViewById(R.id.connection_error_tv);
        if (error.getVisibility() == View.VISIBLE)
            System.out.println("  " + error.getText());
        System.out.println("Picture: " + picture.getAbsolutePath());
        host.close();
    }
}
