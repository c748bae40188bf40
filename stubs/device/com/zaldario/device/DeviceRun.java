package com.zaldario.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.server.ZaldarioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command's device (stands in for a phone): starts the backend replacement on 127.0.0.1,
 * boots (BOOT_COMPLETED, USER_PRESENT to the app's manifest receiver, starting the services it
 * asks for), taps the launcher icon (MainActivity), prints the visible texts and writes a
 * screenshot to target/screenshot.png. Run: mvn -B test -Dtest=DeviceRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRun {

    @Test
    public void start() throws Exception {
        ZaldarioServer server = ZaldarioServer.start();
        PackageUtil.MAIN_HOST = PackageUtil.PIC_HOST = "127.0.0.1";
        PackageUtil.MAIN_PORT = server.mainPort();
        PackageUtil.PIC_PORT = server.picPort();

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        startServices(app);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        startServices(app);

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static final Map<String, ServiceController<?>> sServices = new HashMap<>();

    /** Runs the services the app asked the system for, as the phone would: created once, then started. */
    @SuppressWarnings("unchecked")
    private static void startServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!sServices.containsKey(name)) {
                sServices.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                System.out.println("service started: " + name);
            }
            // Every start here passes startId 1, unlike Android, which gives each start request of
            // a service a new, increasing startId.
            sServices.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
