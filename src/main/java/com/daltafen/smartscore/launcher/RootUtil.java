package com.daltafen.smartscore.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

/** Kører kommandoer i en root-shell (su fra PATH) og afleverer hver outputlinje. */
public final class RootUtil {

    public interface Line { void onLine(String line); }

    private RootUtil() {}

    /** true kun hvis shellen startede og kommandoerne lykkedes; sidste linje er "__rc=<status>". */
    public static boolean run(List<String> commands, Line out) {
        try {
            Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
            OutputStream in = p.getOutputStream();
            // set -e: første fejlende kommando afbryder og giver fejlstatus.
            StringBuilder script = new StringBuilder("set -e\n");
            for (String c : commands) script.append(c).append('\n');
            script.append("exit\n");
            in.write(script.toString().getBytes("UTF-8"));
            in.close();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) if (out != null) out.onLine(line);
            int rc = p.waitFor();
            if (out != null) out.onLine("__rc=" + rc);
            return rc == 0;
        } catch (Throwable t) {
            if (out != null) out.onLine(String.valueOf(t.getMessage()));
            return false;
        }
    }
}
