package pr.adcda.bilbaora;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.activities.SettingsActivity2;
import pr.adcda.bilbaora.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void screensInflate() {
        assertNotNull(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.edtInputDomain));
        assertNotNull(Robolectric.buildActivity(SettingsActivity2.class).setup().get());
    }
}
