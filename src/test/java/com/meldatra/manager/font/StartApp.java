package com.meldatra.manager.font;

import com.meldatra.manager.font.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: InitApp, then MainActivity; writes target/screens/main.png and
 * prints what is shown. Run with `mvn -B test -Dtest=StartApp`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.prepare(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.settle();
        TestDevice.screenshot(activity, "target/screens/main.png");
        System.out.println("Shown on the main screen:");
        System.out.println(TestDevice.shownText(activity.getWindow().getDecorView()));
    }
}
