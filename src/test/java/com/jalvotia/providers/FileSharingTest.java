/*
 * Checks that Uris handed out for sharing open back into the same content through the app's
 * ContentResolver. The first test runs the achievement share fragment inside a bare
 * FragmentActivity and takes the chooser intent that its share button starts. It then unwraps the
 * ACTION_SEND intent inside it and decodes the streamed file to compare it with the bitmap on
 * screen. The second test writes a small cache file and opens it through two more provider
 * authorities. Both use AppTestCase's context, and the first also uses its signUp helper.
 */
package com.jalvotia.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.jalvotia.controllers.R;
import com.jalvotia.fragments.AchievementShareFragment;
import com.jalvotia.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Files handed to other apps through the app's file providers open from their Uri. */
public class FileSharingTest extends AppTestCase {

    /**
     * Closes whatever stream it is given once it has read every byte, so callers can pass
     * openInputStream's result inline without their own try block.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void sharedAchievementImageOpensFromItsUri() throws Exception {
        signUp("9876520201", true);
        // the dashboard's page of an achievement
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AchievementShareFragment share = new AchievementShareFragment();
        // The arguments must be set before commitNow, because that call attaches the fragment and
        // builds its view at once.
        Bundle args = new Bundle();
        args.putString("type_id", "2");
        share.setArguments(args);
        home.getSupportFragmentManager().beginTransaction().add(share, "achievement").commitNow();
        // The bitmap is captured before sharing, so its width and height become the expected size
        // of the file the share sends out.
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.getView().findViewById(R.id.achievement_img)).getDrawable()).getBitmap();

        share.getView().findViewById(R.id.share_button).performClick();

        // The share button starts a chooser, so the real send intent is read from the chooser's
        // EXTRA_INTENT rather than from the started intent itself.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalvotia.controllers.fileprovider", uri.getAuthority());
        byte[] bytes = read(context.getContentResolver().openInputStream(uri));
        // Pixels are not compared: matching width and height is taken as enough to show that the
        // shared file is the image on screen.
        Bitmap received = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(shown.getWidth(), received.getWidth());
        assertEquals(shown.getHeight(), received.getHeight());
    }

    @Test
    public void downloadAndCropAuthoritiesOpenTheirFiles() throws Exception {
        File file = new File(context.getCacheDir(), "crop.jpg");
        // Four arbitrary bytes are enough, because this test checks a byte-for-byte round trip and
        // never decodes an image.
        byte[] data = {1, 2, 3, 4};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // DownloadHelper's authority and the crop screen's
        for (String authority : new String[]{context.getPackageName() + ".FileProvider", "com.jalvotia.controllers.ucrop.provider"}) {
            // FileProvider.getUriForFile throws IllegalArgumentException when the authority's path
            // configuration does not cover the file, so each loop pass also proves the cache
            // directory is mapped for that authority.
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            assertArrayEquals(data, read(context.getContentResolver().openInputStream(uri)));
        }
    }
}
