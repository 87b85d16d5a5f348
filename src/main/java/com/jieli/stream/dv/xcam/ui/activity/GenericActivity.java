/*
 * Shows one photo from a list of paths passed in the key_data bundle, starting at the given
 * position, and steps to the next photo on each tap, wrapping at the end. A path that exists on
 * the phone is decoded directly. Any other path is fetched from the camera over HTTP and shown on
 * the UI thread if the user is still on that photo.
 */
package com.jieli.stream.dv.xcam.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jieli.stream.dv.xcam.R;
import com.jieli.stream.dv.xcam.util.AppUtils;
import com.jieli.stream.dv.xcam.util.HttpManager;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Shows a photo of key_data's path_list, from the phone or from the camera; a tap steps to the
 * next one.
 */
public class GenericActivity extends Activity {
    private ImageView photoView;
    private List<String> pathList;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);
        photoView = findViewById(R.id.generic_photo);
        Bundle data = getIntent().getBundleExtra("key_data");
        pathList = data.getStringArrayList("path_list");
        position = data.getInt("position");
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps to the first photo: with four paths, position 3 steps to 0.
                position = (position + 1) % pathList.size();
                showPhoto();
            }
        });
        showPhoto();
    }

    private void showPhoto() {
        final String path = pathList.get(position);
        if (AppUtils.checkFileExist(path)) {
            photoView.setImageBitmap(BitmapFactory.decodeFile(path));
            return;
        }
        // Cleared so the previous photo does not stay on screen while the camera file loads.
        photoView.setImageBitmap(null);
        HttpManager.downloadFile(HttpManager.getDeviceUrl(path), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed status gives an empty array, which decodeByteArray turns into a null
                // bitmap, clearing the view.
                byte[] data = response.isSuccessful() ? response.body().bytes() : new byte[0];
                response.close();
                final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips a response that arrives after the user has stepped to another
                        // photo.
                        if (path.equals(pathList.get(position))) photoView.setImageBitmap(bm);
                    }
                });
            }
        });
    }
}
