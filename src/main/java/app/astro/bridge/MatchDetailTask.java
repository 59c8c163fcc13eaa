/*
 * Passes two nakshatra and two rasi numbers to the bundled JS engine's matchDetail function and
 * returns its JSON result unchanged.
 */
package app.astro.bridge;

import com.valriren.astro.KvmAstroCore;

public final class MatchDetailTask implements Task {
    public final AstroBridge app;
    public final int girlNakshatra;
    public final int boyNakshatra;
    public final int girlRasi;
    public final int boyRasi;

    public MatchDetailTask(AstroBridge app, int girlNakshatra, int boyNakshatra, int girlRasi, int boyRasi) {
        this.app = app;
        this.girlNakshatra = girlNakshatra;
        this.boyNakshatra = boyNakshatra;
        this.girlRasi = girlRasi;
        this.boyRasi = boyRasi;
    }

    @Override
    public String run() throws android.content.pm.PackageManager.NameNotFoundException, java.io.IOException {
        // Ints concatenate as plain JSON numbers, so 3, 10, 1, 5 gives
        // {"girlNak":3,"boyNak":10,"girlRasi":1,"boyRasi":5}.
        String input = "{\"girlNak\":" + girlNakshatra + ",\"boyNak\":" + boyNakshatra + ",\"girlRasi\":" + girlRasi + ",\"boyRasi\":" + boyRasi + "}";
        String dataDir = app.dataDir.getAbsolutePath();
        // Called on every run, before jsCall, because jsCall needs the core bundle's file path.
        java.io.File core = app.ensureCoreBundle();
        return KvmAstroCore.jsCall(dataDir, core.getAbsolutePath(), "matchDetail", input);
    }
}
