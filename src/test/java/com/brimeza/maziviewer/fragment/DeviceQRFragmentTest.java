package com.brimeza.maziviewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Job 14: add a device by scanning its QR code with the camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceQRFragmentTest {

    /** The QR tab's camera, once it previews (null if it does not within 5 s). */
    static Camera camera(AppHost host) {
        // The wait's result is not checked here; callers assert on the returned camera, which may
        // be null.
        host.runUntil(() -> openCamera() != null && shadowOf(openCamera()).isPreviewing(), 5000);
        return openCamera();
    }

    static Camera openCamera() {
        try {
            // mCamera is private to CameraManager, so it is read by reflection; null while
            // CameraManager has no instance.
            Field field = CameraManager.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            return CameraManager.get() == null ? null : (Camera) field.get(CameraManager.get());
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test instead of passing as a camera that
            // is not open.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The camera's next preview frame (NV21, its preview size) showing text as a QR code in the
     * middle of the picture, or a blank picture for null. The sensor is turned by 90 degrees to a
     * portrait view, as on a phone.
     */
    static void frame(AppHost host, Camera camera, View view, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // The view's orientation, not the sensor's, decides whether the picture is turned.
        boolean portrait = view.getHeight() > view.getWidth();
        // For example a 640x480 preview in a portrait view gives a 480x640 picture.
        int pw = portrait ? h : w;  // the picture as the user sees it
        int ph = portrait ? w : h;
        byte[] picture = new byte[pw * ph];
        // 235 and 16 are the white and black limits of video-range luma, so the code has full
        // contrast.
        Arrays.fill(picture, (byte) 235);
        if (text != null) {
            // A third of the shorter side, e.g. 160 px for a 480-wide picture, leaves a margin all
            // round.
            int side = Math.min(pw, ph) / 3;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // The offsets (ph - side) / 2 rows down and (pw - side) / 2 columns across
                        // centre the code.
                        picture[(ph - side) / 2 * pw + y * pw + (pw - side) / 2 + x] = 16;
                    }
                }
            }
        }
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes; 128 is neutral
        // chroma, so the frame is grey. A 640x480 preview takes 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // In portrait, sensor pixel (x, y) takes the picture's row x, column pw - 1 - y,
                // turning the upright picture by 90 degrees onto the sensor.
                nv21[x + y * w] = portrait ? picture[x * pw + pw - 1 - y] : picture[x + y * w];
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        // Gives the decoder 500 ms to handle the frame before the test goes on.
        host.run(500);
    }

    @Test
    public void scanningTheCodeOfASerialAddsThatDevice() throws Exception {
        AppHost host = AppHost.launchAsGuest();
        AddDeviceActivity add = UserSteps.openAddDevice(host);
        View surface = add.findViewById(R.id.qr_surfaceview);
        assertTrue(surface.isShown());
        Camera camera = camera(host);
        assertNotNull(camera);

        // A blank frame must add nothing.
        frame(host, camera, surface, null);
        assertNull(Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN));
        // The serial is read from sn= inside a URL here and from a bare sn= text in the next test.
        frame(host, camera, surface, "http://example.com/add?sn=" + HostStarter.DEVICE_SN);
        assertTrue(host.runUntil(() -> Account.getInstance().findDeviceBySn(HostStarter.DEVICE_SN) != null, 20000));
        // Lets the toast appear after the device shows up in the account.
        host.run(300);
        assertEquals(UniformError.getErrorMessage(add, 0), ShadowToast.getTextOfLatestToast());
        // After a successful scan the QR tab stays shown.
        assertTrue(add.findViewById(R.id.device_qr_fragment).isShown());
    }

    @Test
    public void unknownSerialKeepsScanningAndAWrongPasswordOpensTheSerialTab() throws Exception {
        String sn = "14c0de01";
        HostStarter.startDevice(sn, "admin", "246810", 1, false, true);
        AppHost host = AppHost.launchAsGuest();
        AddDeviceActivity add = UserSteps.openAddDevice(host);
        View surface = add.findViewById(R.id.qr_surfaceview);
        Camera camera = camera(host);

        // a serial the cloud does not know: the error shows, the scan goes on
        frame(host, camera, surface, "sn=14c0de99");
        String unknown = UniformError.getErrorMessage(add, -2001);
        assertTrue(host.runUntil(() -> unknown.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The camera view stays up after the error, so scanning continues.
        assertTrue(surface.isShown());

        // a known device that refuses the default password: the serial tab takes over
        frame(host, camera, surface, "sn=" + sn);
        EditText edit = add.findViewById(R.id.edit_sn);
        assertTrue(host.runUntil(edit::isShown, 20000));
        assertEquals(sn, edit.getText().toString());
        assertEquals(UniformError.getErrorMessage(add, -152), ShadowToast.getTextOfLatestToast());
        // The failed add leaves the account without this device.
        assertNull(Account.getInstance().findDeviceBySn(sn));
    }
}
