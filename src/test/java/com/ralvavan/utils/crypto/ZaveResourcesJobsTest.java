/*
 * Builds an encrypted issue folder in the app cache and reads an image back through
 * ZaveResourcesProvider. Each test encrypts a trailer.key file and the first 512 bytes of a random
 * image with AES/ECB/PKCS5 under a 16-byte key, then appends the rest of the image in clear. It
 * registers the folder and the Base64 key with InputStreamFactory and compares the bytes the
 * provider pipes out with the original image. The factory is set up through a static getInstance,
 * so releaseFactory calls release after each test to keep one test's issue from reaching the next.
 */
package com.ralvavan.utils.crypto;

import static org.junit.Assert.assertArrayEquals;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The zave resources provider serves the images of an encrypted issue package decrypted: the
 * first block of each image is ciphered with the issue key, the rest is plain.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaveResourcesJobsTest {

    @After
    public void releaseFactory() {
        InputStreamFactory.release();
    }

    private static byte[] encrypt(byte[] key, byte[] clear) throws Exception {
        // 512 clear bytes are a whole number of 16-byte blocks, so PKCS5 adds a full padding block
        // and the ciphertext is 528 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(clear);
    }

    private static void write(File file, byte[]... parts) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        for (byte[] part : parts) {
            out.write(part);
        }
        out.close();
    }

    @Test
    public void providerServesTheDecryptedImageOfTheIssue() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        // NO_WRAP keeps the encoded key on one line, with no newline to end up in the URI query.
        String encodedKey = Base64.encodeToString(key, Base64.NO_WRAP);
        File issue = new File(RuntimeEnvironment.getApplication().getCacheDir(), "issue1");
        issue.mkdirs();
        write(new File(issue, "trailer.key"), encrypt(key, "page1.pdf;0;0;528\n".getBytes()));
        byte[] image = new byte[2000];
        // Fixed seeds make the image bytes the same on every run.
        new Random(7).nextBytes(image);
        File imageFile = new File(issue, "cover.jpg");
        // For the 2000-byte image, bytes 0 to 511 are written as 528 encrypted bytes and bytes 512
        // to 1999 follow unchanged, which gives a 2016-byte file.
        write(imageFile, encrypt(key, Arrays.copyOf(image, 512)), Arrays.copyOfRange(image, 512, image.length));
        InputStreamFactory.getInstance(issue.getAbsolutePath(), encodedKey);

        AESSimpleDraweeView.ZaveResourcesProvider provider = Robolectric.buildContentProvider(AESSimpleDraweeView.ZaveResourcesProvider.class).create().get();
        // The authority is the package name plus .resources_provider, the path carries the
        // absolute file path, and the key travels URL-encoded in the query.
        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".resources_provider/resources/"
                + imageFile.getAbsolutePath() + "?key=" + URLEncoder.encode(encodedKey, "UTF-8"));
        ParcelFileDescriptor descriptor = provider.openFile(uri, "r");

        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        long end = System.currentTimeMillis() + 10000;
        // the provider writes into the pipe from its own thread
        while (served.size() < image.length && System.currentTimeMillis() < end) {
            int read = in.read(buffer);
            // Only positive counts are kept; 0 or -1 sleeps and retries until the deadline, so a
            // stream that ends early fails the length comparison instead of hanging.
            if (read > 0) {
                served.write(buffer, 0, read);
            } else {
                Thread.sleep(20);
            }
        }
        in.close();
        assertArrayEquals(image, served.toByteArray());
    }

    @Test
    public void providerServesTheImageWhenTheIssueKeyHasAPlusInBase64() throws Exception {
        // the last byte encodes as "+w==" in Base64
        byte[] key = Arrays.copyOf("0123456789abcde".getBytes(), 16);
        key[15] = (byte) 0xFB;
        String encodedKey = Base64.encodeToString(key, Base64.NO_WRAP);
        File issue = new File(RuntimeEnvironment.getApplication().getCacheDir(), "issue2");
        issue.mkdirs();
        write(new File(issue, "trailer.key"), encrypt(key, "page1.pdf;0;0;528\n".getBytes()));
        // 1000-byte image: 528 encrypted bytes followed by 488 clear ones, a 1016-byte file.
        byte[] image = new byte[1000];
        new Random(11).nextBytes(image);
        File imageFile = new File(issue, "cover.jpg");
        write(imageFile, encrypt(key, Arrays.copyOf(image, 512)), Arrays.copyOfRange(image, 512, image.length));
        InputStreamFactory.getInstance(issue.getAbsolutePath(), encodedKey);

        AESSimpleDraweeView.ZaveResourcesProvider provider = Robolectric.buildContentProvider(AESSimpleDraweeView.ZaveResourcesProvider.class).create().get();
        // URLEncoder turns the + into %2B; left raw in a query, a + is commonly decoded as a
        // space, which would change the key.
        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".resources_provider/resources/"
                + imageFile.getAbsolutePath() + "?key=" + URLEncoder.encode(encodedKey, "UTF-8"));
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r"));
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        long end = System.currentTimeMillis() + 10000;
        while (served.size() < image.length && System.currentTimeMillis() < end) {
            int read = in.read(buffer);
            if (read > 0) {
                served.write(buffer, 0, read);
            } else {
                Thread.sleep(20);
            }
        }
        in.close();
        assertArrayEquals(image, served.toByteArray());
    }
}
