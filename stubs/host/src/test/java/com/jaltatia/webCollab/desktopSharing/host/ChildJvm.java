package com.jaltatia.webCollab.desktopSharing.host;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a program of this build started in a JVM of its own, on the test class path, with the
 * JSObject stand-in in place of the JDK's module. Its output is read line by line, its input written.
 */
public class ChildJvm {

    private static final long TIMEOUT_SECONDS = 30;

    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private final StringBuffer output = new StringBuffer();
    private final Writer input;

    /**
     * @param command JVM options, then the main class and its arguments
     */
    public ChildJvm(String... command) throws IOException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> line = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--limit-modules", "java.se,jdk.crypto.ec", "-cp", classPath));
        line.addAll(Arrays.asList(command));
        process = new ProcessBuilder(line).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), "UTF-8");

        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String text;
                    while ((text = out.readLine()) != null) {
                        output.append(text).append('\n');
                        lines.add(text);
                    }
                } catch (IOException e) {
                    // the process ended
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * @return the next output line containing the text; fails the test when none comes in time
     */
    public String await(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS);
        String line;
        while ((line = lines.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (line.contains(text)) {
                return line;
            }
        }
        fail("No output line with '" + text + "', output:\n" + output);
        return null;
    }

    public void send(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    /**
     * Closes the input and waits for the end of the process.
     *
     * @return its exit code
     */
    public int exit() throws Exception {
        input.close();
        if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("The process did not end, output:\n" + output);
        }
        return process.exitValue();
    }

    /**
     * Asks the process to end, as a shutdown of the machine would, and waits for it.
     */
    public void terminate() throws InterruptedException {
        process.destroy();
        process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public String output() {
        return output.toString();
    }
}
