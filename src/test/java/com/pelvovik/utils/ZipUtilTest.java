/*
 * Builds a two-entry zip archive during the test, unzips it with ZipUtil, and checks the order of
 * the progress, done and error events its callback receives. It also checks that a missing archive
 * throws before any event is sent.
 */
package com.pelvovik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// A plain Application: this test needs no system server start.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty event list.
     */
    private final List<String> events = new ArrayList<>();

    private final IZipProgressCallback callback = new IZipProgressCallback() {
        @Override
        public void onProgress(int percent) {
            events.add("progress " + percent);
        }

        @Override
        public void onDone() {
            events.add("done");
        }

        @Override
        public void onError(String errorInfo) {
            // The error text is dropped, so the assertions compare only the sequence of events.
            events.add("error");
        }
    };

    private String makeZip() throws IOException {
        File zip = tmp.newFile("ota.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // There is no closeEntry call; putNextEntry closes the previous entry, and close()
        // finishes the archive.
        out.putNextEntry(new ZipEntry("a.apk"));
        out.write("apk".getBytes());
        out.putNextEntry(new ZipEntry("sub/b.txt"));
        out.write("b".getBytes());
        out.close();
        return zip.getPath();
    }

    @Test
    public void unzipReportsProgressThenDoneAndCreatesDestDir() throws IOException {
        // "out/ota" does not exist beforehand, so the test also proves that the destination and
        // its parent are created.
        File dest = new File(tmp.getRoot(), "out/ota");
        new ZipUtil(callback).unzipFile(makeZip(), dest.getPath());
        // Two entries give two steps: after 1 of 2 the percent is 50, and after 2 of 2 it is 100,
        // then done.
        assertEquals("[progress 50, progress 100, done]", events.toString());
        assertTrue(new File(dest, "a.apk").isFile());
        assertTrue(new File(dest, "sub/b.txt").isFile());
    }

    @Test
    public void writeFailureGoesToOnErrorWithoutDone() throws IOException {
        // destDir is a plain file, so no entry can be written under it.
        new ZipUtil(callback).unzipFile(makeZip(), tmp.newFile("blocked").getPath());
        // A write failure produces only the error event, with no progress and no done.
        assertEquals("[error]", events.toString());
    }

    @Test
    public void missingZipIsThrown() {
        try {
            new ZipUtil(callback).unzipFile(new File(tmp.getRoot(), "none.zip").getPath(), tmp.getRoot().getPath());
            fail();
        } catch (IOException expected) {
            // The IOException is thrown before the callback hears anything.
            assertTrue(events.isEmpty());
        }
    }
}
