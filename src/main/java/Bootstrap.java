/** Start-up run once by GameController's constructor, after the resources are loaded. */
public final class Bootstrap {
    public static final void init() {
        new SoundPlayer();
        SoundPlayer.initLevelTable();
        SoundPlayer.preloadClips();
    }
}
