/*
 * Checks two DownloadUtil helpers: needUpdate against the version in the test's properties, and
 * checkMd5 against a file written here.
 */
package com.zenlanor.cma.clauncher.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launcherOlderThanThePropertiesVersionNeedsUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        // The boundary lies between 39 and 40: 39 needs an update and 40 does not.
        assertTrue(DownloadUtil.needUpdate(context, 39));
        assertFalse(DownloadUtil.needUpdate(context, 40));
    }

    @Test
    public void checkMd5ComparesTheFileMd5() throws Exception {
        File file = folder.newFile("CLauncher.apk");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The first digest is expected to match the five bytes written, while a different digest
        // and a missing file both give false rather than an exception.
        assertTrue(DownloadUtil.checkMd5(file, "5d41402abc4b2a76b9719d911017c592"));
        assertFalse(DownloadUtil.checkMd5(file, "00000000000000000000000000000000"));
        assertFalse(DownloadUtil.checkMd5(new File(folder.getRoot(), "missing.apk"),
                "5d41402abc4b2a76b9719d911017c592"));
    }
}
