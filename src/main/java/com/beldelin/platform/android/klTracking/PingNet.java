/*
 * Runs the system ping command for a PingNetEntity and fills the entity in place. Every output
 * line is appended to its buffer, and the last line that shows both a time and a ttl sets them.
 * Any error adds its message to the buffer instead of being thrown, and the same entity is
 * returned.
 */
package com.beldelin.platform.android.klTracking;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pings a host with the system ping and reads the time and ttl from its output. */
public class PingNet {
    /**
     * Matches both the time=12.3 and the time<1 forms; only the number is captured.
     */
    private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+)");
    private static final Pattern TTL = Pattern.compile("ttl=([0-9]+)");

    public static PingNetEntity ping(PingNetEntity entity) {
        // Turns the millisecond timeout into whole seconds, rounding up, with a floor of 1: 1500
        // ms gives 2, while 0 ms or less gives 1.
        int timeoutSeconds = Math.max(1, (entity.getTimeOut() + 999) / 1000);
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(entity.getPingCount()),
                    "-W", String.valueOf(timeoutSeconds), entity.getHost()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                entity.getResultBuffer().append(line).append('\n');
                Matcher time = TIME.matcher(line);
                Matcher ttl = TTL.matcher(line);
                if (time.find() && ttl.find()) {
                    entity.setPingTime(time.group(1));
                    entity.setPingTTL(ttl.group(1));
                }
            }
            // Waited on only after the output ends; the exit code is not checked, so a failed ping
            // shows only as an empty time and ttl.
            process.waitFor();
        } catch (Exception e) {
            entity.getResultBuffer().append(e.getMessage());
        }
        return entity;
    }
}
