// Stand-in for CCImagePicker (an image-picker helper named after the cocos2d-x package, not
// served): picks a photo from the album or the camera through a headless fragment, scales it to
// fit the asked size and saves it as a JPEG in the cache folder.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CCImagePicker {

    public interface Listener {
        void onImagePicked(String imagePath);

        void onImagePickingCancelled();
    }

    private final Context context;

    private CCImagePicker(Context context) {
        this.context = context;
    }

    public static CCImagePicker getInstance(Context context) {
        return new CCImagePicker(context);
    }

    public void pickFromCamera(String fileName, int width, int height, boolean crop, boolean frontCamera, Listener listener) {
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), fileName, width, height, listener);
    }

    public void pickFromAlbum(String fileName, int width, int height, boolean crop, Listener listener) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(intent, fileName, width, height, listener);
    }

    private void start(Intent intent, String fileName, int width, int height, Listener listener) {
        PickerFragment f = new PickerFragment();
        f.intent = intent;
        f.file = new File(context.getCacheDir(), fileName);
        f.width = width;
        f.height = height;
        f.listener = listener;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(f, "CCImagePicker").commitNow();
        f.startActivityForResult(intent, 0x1CC);
    }

    public static class PickerFragment extends Fragment {
        Intent intent;
        File file;
        int width;
        int height;
        Listener listener;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            Bitmap bitmap = null;
            try {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        InputStream in = getActivity().getContentResolver().openInputStream(uri);
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } else if (data.getExtras() != null) {
                        bitmap = (Bitmap) data.getExtras().get("data");
                    }
                }
                if (bitmap == null) {
                    listener.onImagePickingCancelled();
                    return;
                }
                float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                FileOutputStream out = new FileOutputStream(file);
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                listener.onImagePicked(file.getAbsolutePath());
            } catch (Exception e) {
                listener.onImagePickingCancelled();
            }
        }
    }
}
