package tw.com.velvetor.EZSmart;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import standin.LockDevice;

/**
 * The app's start under Robolectric, its host here: boots the app from its launcher activity with
 * a stand-in lock advertising nearby, lets it run, then prints what the screen shows and writes a
 * picture of it to target/screen.png. Run it with: mvn -q test -Dtest=StartApp
 * Settings (system properties): lock.name (eLock_C01), lock.passcode (123456),
 * lock.registration (false: the lock is not in registration mode), seconds (5).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        PhoneHost.start();
        LockDevice lock = new LockDevice(System.getProperty("lock.name", "eLock_C01"), "00:11:22:33:44:55",
                System.getProperty("lock.passcode", "123456"));
        lock.registrationMode = Boolean.parseBoolean(System.getProperty("lock.registration", "false"));
        lock.powerOn();

        Activity activity = PhoneHost.launch().get();
        PhoneHost.run(Double.parseDouble(System.getProperty("seconds", "5")));

        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        for (String text : PhoneHost.texts(activity)) {
            System.out.println("  " + text);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
