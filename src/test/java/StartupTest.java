import static org.junit.Assert.*;
import org.junit.Test;

public class StartupTest {
    @Test
    public void bootsToVolumePromptThenTitleThenMenu() {
        GameHarness.start();
        assertEquals(100, ResourceLoader.loaded * 100 / ResourceLoader.total);
        int volume = SoundPlayer.volumeIndex;
        GameHarness.press(GameHarness.LEFT);
        assertEquals(volume - 1, SoundPlayer.volumeIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(5, 5000);
        assertEquals(volume - 1, Persistence.volumeStep);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor(6, 5000);
    }
}
