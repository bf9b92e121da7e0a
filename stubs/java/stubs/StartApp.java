/*
 * Launches the app through Host, then prints the top activity's texts and saves its drawn decor
 * view as a PNG; if no activity remains, nothing is drawn.
 */
package stubs;

// Start command's host part (README): runs the app from its launcher activity under Robolectric,
// then prints the texts of the screen it ends on and writes a PNG of it to target/screen.png.
// Run with: mvn test -Dtest=StartApp

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Server.start();
        Host host = new Host().grantManifestPermissions();
        host.launch();
        host.run(3000);
        Activity screen = host.top();
        System.out.println("== screen: " + (screen == null ? "(the app has ended)" : screen.getClass().getSimpleName()));
        if (screen == null) return;
        for (String text : host.texts()) System.out.println(text);
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/screen.png");
    }
}
