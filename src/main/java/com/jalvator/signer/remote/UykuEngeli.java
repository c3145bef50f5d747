package com.jalvator.signer.remote;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Kuyrukta imzalanacak iş varken Windows'un uykuya geçmesini engeller. Engel,
 * {@code SetThreadExecutionState} çağırıp bu süreç bitene dek bekleyen bir
 * PowerShell yardımcısıyla tutulur; yardımcı sonlanınca bayrak kendiliğinden kalkar.
 */
public final class UykuEngeli {

    /**
     * A shared no-op instance: etkin is false, so tut() returns at once.
     */
    public static final UykuEngeli YOK = new UykuEngeli(false);

    private static final System.Logger LOG = System.getLogger(UykuEngeli.class.getName());

    /** ES_CONTINUOUS | ES_SYSTEM_REQUIRED | ES_DISPLAY_REQUIRED. */
    private static final String ISTEK = "0x80000003";

    private final boolean etkin;
    /**
     * Only read or written inside synchronized methods.
     */
    private Process yardimci;

    private UykuEngeli(boolean etkin) {
        this.etkin = etkin;
    }

    /**
     * Yalnız Windows'ta ve ayarda açıksa ({@code ayardaAcik}) etkin bir engel;
     * aksi halde hiçbir şey yapmayan {@link #YOK}.
     */
    public static UykuEngeli sistem(boolean ayardaAcik) {
        // Matches "win" anywhere in os.name, ignoring case.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return (windows && ayardaAcik) ? new UykuEngeli(true) : YOK;
    }

    /** Yardımcı süreç yaşıyor mu? */
    public synchronized boolean tutuluyor() {
        return yardimci != null && yardimci.isAlive();
    }

    /** Engeli açar; zaten tutuluyorsa bir şey yapılmaz. */
    public synchronized void tut() {
        // A helper that has exited counts as not held, so tut() starts a new one.
        if (!etkin || tutuluyor()) return;

        // Yardımcı bayrağı kurar ve bu süreç bitene dek bekler.
        String betik = "$k = Add-Type -Name U -Namespace AjanUyku -PassThru -MemberDefinition "
                + "'[DllImport(\"kernel32.dll\")] public static extern uint SetThreadExecutionState(uint f);'; "
                + "[void]$k::SetThreadExecutionState([uint32]'" + ISTEK + "'); "
                + "Wait-Process -Id " + ProcessHandle.current().pid();

        try {
            // Output is discarded so the helper never blocks writing to an unread pipe.
            yardimci = new ProcessBuilder(List.of(
                    "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                    "-Command", betik))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            LOG.log(System.Logger.Level.INFO, "Uyku engeli açıldı: kuyrukta imzalanacak iş var.");
        } catch (IOException e) {
            // After a failed start the field stays null, so a later tut() tries again.
            yardimci = null;
            LOG.log(System.Logger.Level.WARNING, "Uyku engeli açılamadı: " + e.getMessage());
        }
    }

    /** Yardımcıyı sonlandırıp engeli bırakır; engel yoksa bir şey yapılmaz. */
    public synchronized void birak() {
        if (yardimci == null) return;
        yardimci.destroy();
        // The field is cleared without waiting for the helper to exit, so tutuluyor() reports
        // false at once.
        yardimci = null;
        LOG.log(System.Logger.Level.INFO, "Uyku engeli bırakıldı: kuyruk boş.");
    }
}
