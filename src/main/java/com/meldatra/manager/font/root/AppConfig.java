package com.meldatra.manager.font.root;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The rooted device's shell: runs commands through the su found in /system/bin, /system/xbin or
 * /sbin. Without such an su nothing runs and hasRoot() is false.
 */
public class AppConfig {

    /**
     * Searched in this order; the first executable su wins.
     */
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/"};

    private static final long DEFAULT_TIMEOUT = 60000L;

    /** Callers size timeouts by file length (length / 100), so small files still get this long. */
    private static final long MIN_TIMEOUT = 2000L;

    private static String findSu() {
        // Returns null when no directory holds an executable su.
        for (String dir : SU_DIRS) {
            File su = new File(dir + "su");
            if (su.isFile() && su.canExecute()) {
                return su.getPath();
            }
        }
        return null;
    }

    /** True only when an su is found and answers `id` as uid 0. */
    public static boolean hasRoot() {
        // stderr is merged into the output, so only "uid=0" in what id prints counts as root.
        String out = runCommand("id", 5000L);
        return out != null && out.contains("uid=0");
    }

    /**
     * Runs cmd in the su shell and returns what it printed, or null when there is no su, it
     * fails or it takes longer than timeoutMs.
     */
    public static String runCommand(String cmd, long timeoutMs) {
        String su = findSu();
        if (su == null) {
            return null;
        }
        Process process = null;
        try {
            // stderr joins stdout, so callers see error text in the returned string too.
            process = new ProcessBuilder(su).redirectErrorStream(true).start();
            final InputStream in = process.getInputStream();
            final StringBuilder output = new StringBuilder();
            // Drains the output on its own thread so the shell cannot block on a full pipe while
            // waitFor waits.
            Thread reader = new Thread() {
                @Override
                public void run() {
                    byte[] buffer = new byte[4096];
                    int len;
                    try {
                        while ((len = in.read(buffer)) > 0) {
                            synchronized (output) {
                                output.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
                            }
                        }
                    } catch (IOException e) {
                        // the process ended
                    }
                }
            };
            reader.start();
            OutputStream stdin = process.getOutputStream();
            // The trailing exit ends the su shell, so waitFor can return before the timeout.
            stdin.write((cmd + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            stdin.close();
            // A timeout shorter than MIN_TIMEOUT is raised to 2000 ms.
            if (!process.waitFor(Math.max(timeoutMs, MIN_TIMEOUT), TimeUnit.MILLISECONDS)) {
                return null;
            }
            // Gives the reader up to one second to collect the last output after the process ends.
            reader.join(1000L);
            synchronized (output) {
                return output.toString();
            }
        } catch (Exception e) {
            // A null return means no su, an error, or a timeout. A command that fails inside the
            // shell still returns its text.
            return null;
        } finally {
            if (process != null) {
                // Runs on every path, including a timeout, so no su process is left behind.
                process.destroy();
            }
        }
    }

    /** Remounts the partition holding path; mode is "RW" or "RO". */
    public static void remount(String path, String mode) {
        String mountPoint = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length < 2) {
                    continue;
                }
                String mp = fields[1];
                // The longest matching mount point wins. With "/" and "/system" mounted,
                // "/system/fonts/" remounts "/system". "/" always matches.
                boolean holds = path.equals(mp) || mp.equals("/")
                        || (path.startsWith(mp) && path.charAt(mp.length()) == '/');
                if (holds && (mountPoint == null || mp.length() > mountPoint.length())) {
                    mountPoint = mp;
                }
            }
        } catch (IOException e) {
            return;
        }
        if (mountPoint != null) {
            // The mode is lowercased, so "RW" becomes "-o remount,rw".
            runCommand("mount -o remount," + mode.toLowerCase() + " " + quote(mountPoint), DEFAULT_TIMEOUT);
        }
    }

    public static boolean copyFile(String from, String to, boolean remountRw, boolean keepAttributes) {
        // Uses the 60,000 ms default timeout.
        return copyFile(from, to, remountRw, keepAttributes, DEFAULT_TIMEOUT);
    }

    /** Copies through su (cp -p when keepAttributes); true when the command ran. */
    public static boolean copyFile(String from, String to, boolean remountRw, boolean keepAttributes,
            long timeoutMs) {
        if (remountRw) {
            remount(to, "RW");
        }
        // cat writes only the contents into the target. cp -p also keeps the source's mode, owner
        // and times.
        String cmd = keepAttributes ? "cp -p " + quote(from) + " " + quote(to)
                : "cat " + quote(from) + " > " + quote(to);
        return runCommand(cmd, timeoutMs) != null;
    }

    /** Deletes through su; true when the command ran. */
    public static boolean deleteFile(String path, boolean remountRw, long timeoutMs) {
        if (remountRw) {
            remount(path, "RW");
        }
        return runCommand("rm -f " + quote(path), timeoutMs) != null;
    }

    /** Checks directly, then through su for paths this app may not see. */
    public static boolean fileExists(String path) {
        if (new File(path).exists()) {
            return true;
        }
        // ls runs through su, so paths this app cannot list are found too.
        String out = runCommand("ls " + quote(path) + " > /dev/null 2>&1 && echo found", 5000L);
        return out != null && out.contains("found");
    }

    private static String quote(String s) {
        // Wraps in single quotes and turns each quote into '\''. For example, a'b becomes
        // 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
