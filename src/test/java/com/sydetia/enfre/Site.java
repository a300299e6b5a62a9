package com.sydetia.enfre;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the site stand-in, stubs/site/SiteServer.java, over a folder that the tests write, and MainActivity against it. */
final class Site {
    static final Path ROOT = Paths.get("target/site").toAbsolutePath();
    /**
     * Port 8089 must match the port of main_url, which start() gives the server.
     */
    static final String START_PAGE = "http://localhost:8089/web/index.html";
    /**
     * AsyncTasks started but not yet finished; settle() waits for this to reach 0.
     */
    private static final AtomicInteger sTasks = new AtomicInteger();
    private static Process sServer;

    /**
     * Lays the site anew, the JSON naming START_PAGE and the version check off, and starts
     * the site stand-in on main_url's port if it isn't running.
     */
    static void start() throws Exception {
        // Reverse order deletes the deepest paths first, so each folder is empty by the time it is
        // deleted.
        if (Files.exists(ROOT)) {
            try (Stream<Path> files = Files.walk(ROOT)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        write("json/enfre", "{\"web_url\":\"" + START_PAGE + "\"}\n");
        write("version/enfre", "<VERSION><ON>false</ON></VERSION>");
        // One server serves every test in the JVM; only its files are laid anew.
        if (sServer != null && sServer.isAlive()) {
            return;
        }
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.main_url)).getPort();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs the single source file directly, with no compile step.
        sServer = new ProcessBuilder(java, "stubs/site/SiteServer.java", String.valueOf(port), ROOT.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/site.log")).start();
        // Ends the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
        // Polls for up to 300 × 50 ms = 15 s until the port accepts.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("the site stand-in did not start");
    }

    /**
     * After this the server is dead, so the next start() launches a new one.
     */
    static void stop() throws InterruptedException {
        sServer.destroy();
        sServer.waitFor();
    }

    static void write(String path, String content) throws IOException {
        Path file = ROOT.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** MainActivity to build as Android would, with its AsyncTasks counted so that settle() can wait for them. */
    static ActivityController<MainActivity> build() {
        // Tasks run on real threads rather than Robolectric's paused executor, and each is
        // counted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            sTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so that a task that throws still lowers the count and settle()
                    // ends.
                    sTasks.decrementAndGet();
                }
            });
        });
        return Robolectric.buildActivity(MainActivity.class);
    }

    /** Starts MainActivity and lets its tasks finish. */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = build().setup().get();
        settle();
        return activity;
    }

    /** Waits for the app's AsyncTasks, whose results are then queued, and runs them, until no more start. */
    static void settle() throws InterruptedException {
        do {
            while (sTasks.get() > 0) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (sTasks.get() > 0);
    }

    static String loadedUrl(MainActivity activity) {
        // Null when the web view has loaded nothing.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
