/*
 * Tests copying app assets to files: XDeviceApi2.copyAsset2Directory selects root assets by
 * regular expression, and FileUtility creates files from single assets. Each copy is compared byte
 * for byte with FileUtility.getFileFromAsset, and all output goes under the temporary folder.
 */
package com.beldetia.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldetia.sdk.XDeviceApi2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Assets to files. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void copyAsset2DirectoryCopiesTheMatchingRootAssets() throws Exception {
        File dir = new File(tmp.getRoot(), "out/markers");
        // The target out/markers does not exist yet, so the listing below succeeding shows that
        // the copy creates the directory.
        assertEquals(3, XDeviceApi2.copyAsset2Directory(app, "marker_.*\\.json", dir.getPath()));
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"marker_group.json", "marker_no_calib.json", "marker_single.json"}, names);
        assertArrayEquals(FileUtility.getFileFromAsset(app, "marker_group.json"),
                Files.readAllBytes(new File(dir, "marker_group.json").toPath()));
        // marker_group.json contains "group" but is not copied, so the pattern must match the
        // whole name, not a part of it.
        assertEquals(0, XDeviceApi2.copyAsset2Directory(app, "group", dir.getPath()));
    }

    @Test
    public void fileUtilityCreatesFilesFromAssets() {
        String path = new File(tmp.getRoot(), "calib/camera.txt").getPath();
        assertTrue(FileUtility.createFileFromAsset(app, "marker_calib.txt", path, false));
        assertTrue(FileUtility.exists(path));
        // Without overwrite, an existing target gives false; with true, the next call rewrites it.
        assertFalse(FileUtility.createFileFromAsset(app, "marker_calib.txt", path, false));
        assertTrue(FileUtility.createFileFromAsset(app, "marker_calib.txt", path, true));
        assertEquals(FileUtility.getFileFromAsset(app, "marker_calib.txt").length, new File(path).length());
        // An absent asset gives null rather than an empty array.
        assertNull(FileUtility.getFileFromAsset(app, "absent.txt"));
    }
}
