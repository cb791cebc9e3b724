/*
 * Checks UniformError.getErrorMessage. An app code's message is its string resource followed by
 * the code in parentheses, a cloud account code's message starts with its resource text, and with
 * no Context the result is an empty string.
 */
package com.brimeza.maziviewer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belsalin.ydtsdk.YdtSdkErrorCode;
import com.brimeza.maziviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Error codes reach the user as messages from the app's resources, the cloud's range included. */
@RunWith(RobolectricTestRunner.class)
public class UniformErrorTest {

    @Test
    public void messagesComeFromResourcesWithTheCode() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.ERR_WRONG_PASSWORD) + "(" + UniformError.ERR_WRONG_PASSWORD + ")",
                UniformError.getErrorMessage(context, UniformError.ERR_WRONG_PASSWORD));
        // Only the prefix is checked for the cloud code, so whatever follows the resource text is
        // left open here.
        String cloud = UniformError.getErrorMessage(context, YdtSdkErrorCode.ERR_ACCOUNT_NOT_EXIST);
        assertTrue(cloud, cloud.startsWith(context.getString(R.string.ERR_ACCOUNT_NOT_EXIST)));
        assertEquals("", UniformError.getErrorMessage(null, UniformError.ERR_UNKNOWN));
    }
}
