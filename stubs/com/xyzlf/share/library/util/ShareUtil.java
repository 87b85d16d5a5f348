/* Stand-in for the social share library (a share service, not served): Android's share chooser
 * opens for the entity, for result. */
package com.xyzlf.share.library.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.xyzlf.share.library.bean.ShareEntity;

public class ShareUtil {
    public static void showShareDialog(Activity activity, ShareEntity entity, int requestCode) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, entity.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, entity.getContent());
        if (entity.getImgUrl() != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(entity.getImgUrl()));
        } else {
            send.setType("text/plain");
        }
        activity.startActivityForResult(Intent.createChooser(send, entity.getTitle()), requestCode);
    }
}
