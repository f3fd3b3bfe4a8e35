package com.syrelio.veset;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server (stubs/server) in its own JVM, once for the whole run, and keeps the
 * SMS codes it prints.
 */
public final class TestServer {
    private static Process process;
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        // Once per JVM: later calls return at once. synchronized keeps two callers from starting
        // two servers.
        if (process != null) {
            return;
        }
        // Uses the same Java installation that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The standin.step property is passed through, with 4 by default.
        process = new ProcessBuilder(java, "-cp", "target/classes", "standin.StandInServer", "stubs/server/data.txt",
                "target/stubs/keystore.jks", "changeit", System.getProperty("standin.step", "4"))
                .redirectErrorStream(true).start();
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.equals("READY")) {
                        ready.countDown();
                    } else if (line.startsWith("SMS ")) {
                        // A line of the form "SMS <phone> <code>". A later code for the same phone
                        // replaces the earlier one.
                        String[] parts = line.split(" ");
                        smsCodes.put(parts[1], parts[2]);
                    }
                    System.out.println("[server] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so it does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 s for the READY line.
        if (!ready.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the stand-in server did not start");
        }
    }

    /** Sends a taxi API command for the first city as another client (a dispatcher, another phone) would, and returns the reply. */
    public static String command(String name, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.taxi-app.example/api_integration/index_client.php?command=" + name).openConnection();
        // Writing a body makes this a POST.
        c.setDoOutput(true);
        // The cookie selects city 1.
        c.setRequestProperty("Cookie", "CITY_USER=1");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** The last code the server "sent" to this phone, or null. */
    public static String smsCode(String phone) {
        // Null until a code has been printed for this phone.
        return smsCodes.get(phone);
    }
}
