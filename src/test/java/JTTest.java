/*
 * Starts JT in a separate JVM with target/classes as the class path, so the classes must already
 * be built. The test expects the first printed line to be 750 and the exit status 238, which is
 * 750 minus 512.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * JT run as its own process from the built classes.
 */
public class JTTest {
    @Test
    public void printsSevenHundredFiftyAndExitsWithItsLowByte() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", "target/classes", "JT").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        assertEquals("750", out.readLine());
        assertEquals(238, process.waitFor());
    }
}
