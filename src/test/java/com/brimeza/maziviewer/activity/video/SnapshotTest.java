/*
 * Checks that the landscape screen's snapshot button writes exactly one JPEG file into a folder
 * named after the app under external storage. The file name must consist of the device serial
 * followed by three digit groups, and its bytes must decode to an image.
 */
package com.brimeza.maziviewer.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.widget.OperationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 22: a snapshot in the landscape screen writes a JPEG named after serial and time. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {

    @Test
    public void snapshotWritesJpegNamedAfterSerialAndTime() throws Exception {
        AppHost host = VideoSteps.guestWithDevice(HostStarter.DEVICE_SN);
        ChannelsLandscapeActivity landscape = UserSteps.openLandscape(host);
        VideoSteps.waitLive(host, 1);
        // The operation menu is looked up by its layout id opration_menu, spelled as the layout
        // has it.
        host.click(((OperationView) landscape.findViewById(R.id.opration_menu)).mSnapshot);

        File dir = new File(Environment.getExternalStorageDirectory(), landscape.getString(R.string.app_name));
        File[] files = dir.listFiles();
        assertNotNull(files);
        // Exactly one file must exist, so the folder must hold no other files.
        assertEquals(1, files.length);
        // The serial must be followed by groups of 8, 6 and 3 digits, separated by underscores,
        // ending in .jpg.
        assertTrue(files[0].getName(), files[0].getName().matches("1a2b3c4d_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        // decodeByteArray returns null for bytes it cannot decode, so a bad file fails here as an
        // exception.
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    }
}
