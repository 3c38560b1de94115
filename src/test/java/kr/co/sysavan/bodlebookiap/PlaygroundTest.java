package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundItemView;

/** The playground tab: the partner apps of the synced list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w1024dp-h768dp-land-mdpi")
public class PlaygroundTest {
    @Rule
    public SampleServer sample = new SampleServer();

    private static List<PlaygroundItemView> apps(View view, List<PlaygroundItemView> found) {
        if (view instanceof PlaygroundItemView) {
            found.add((PlaygroundItemView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                apps(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void thePlaygroundTabListsTheSampleApps() throws Exception {
        Intent next = sample.sync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.button_playground).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> names = new ArrayList<>();
        for (PlaygroundItemView app : apps(main.findViewById(R.id.recycler_view), new ArrayList<>())) {
            if (app.getVisibility() == View.VISIBLE && app.isShown()) {
                names.add(((TextView) app.findViewById(R.id.tv_pg_itemtext)).getText().toString());
            }
        }
        assertTrue(names.toString(), names.contains("App") && names.contains("Game"));
    }
}
