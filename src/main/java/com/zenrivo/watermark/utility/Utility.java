package com.zenrivo.watermark.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.superlab.ad.AdLoader;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.activity.PhotoEditActivity;
import com.zenrivo.watermark.activity.ShopFragmentAct;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TemplateData;

import java.io.File;
import java.util.Locale;

/**
 * Navigation, reward-ad unlocks, guides and text helpers.
 */
public class Utility {

    public static final int REQUEST_GALLERY_CUSTOM = 2003;
    public static final int REQUEST_GALLERY_EDIT_BITMAP = 2004;

    /**
     * Offers a rewarded video; the unlock happens only when the ad reports the video as
     * watched to the end.
     */
    private static void offerRewardAd(final Activity activity, int messageRes, final Runnable unlock) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_unlock_title)
                .setMessage(messageRes)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.core_watch_ad, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdLoader.singleton().loadNativeStream(activity, 0, 1, new AdLoader.SimpleAdCallback() {
                            @Override
                            public void onVideoAdComplete() {
                                unlock.run();
                                Toast.makeText(activity, R.string.core_unlock_success, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onAdFailed() {
                                Toast.makeText(activity, R.string.core_no_ad, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .show();
    }

    // Unlocks batch mode (50 photos instead of 5) after a rewarded ad.
    public static void gotoWatchAdUnlockBH(final Activity activity) {
        offerRewardAd(activity, R.string.core_unlock_batch, new Runnable() {
            @Override
            public void run() {
                PreferenceUtil.get().setBatchUnLock(true);
                LocalImageModel.getInstance(activity).batchCount = LocalImageModel.BATCH_COUNT_AFTER_UNLOCK;
            }
        });
    }

    // Unlocks the locked watermark templates after a rewarded ad.
    public static void gotoWatchAdUnlockTP(Activity activity) {
        offerRewardAd(activity, R.string.core_unlock_template, new Runnable() {
            @Override
            public void run() {
                PreferenceUtil.get().setTemplateUnLock(true);
                TemplateData.tpHadUnlocked = true;
            }
        });
    }

    private static void showGuide(Activity activity, int messageRes) {
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void gotoShowGuideCustom(Activity activity) {
        PreferenceUtil.get().setNeedShowGuideCustom(false);
        showGuide(activity, R.string.core_guide_custom);
    }

    public static void gotoShowGuideMTP(Activity activity) {
        PreferenceUtil.get().setNeedShowGuideMTP(false);
        showGuide(activity, R.string.core_guide_mtp);
    }

    private static void start(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void gotoShop(Context context) {
        start(context, ShopFragmentAct.class);
    }

    public static void gotoPhotoEditAct(Context context) {
        start(context, PhotoEditActivity.class);
    }

    private static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    // Picks the picture of a new custom template.
    public static void callGalleryApp(Activity activity) {
        pickImage(activity, REQUEST_GALLERY_CUSTOM);
    }

    // Picks the picture for an editable picture element.
    public static void callGalleryAppEditBitmap(Activity activity) {
        pickImage(activity, REQUEST_GALLERY_EDIT_BITMAP);
    }

    // Last step of leaving the app, after WApplication.AppExit finished the screens.
    public static void exitEoeMarket(Activity activity) {
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // file:// URI; allowed for sharing because the app targets SDK 23.
    public static Uri getImageUri(String path) {
        return Uri.fromFile(new File(path));
    }

    private static String degreesMinutes(float value) {
        double v = Math.abs(value);
        int degrees = (int) v;
        int minutes = (int) ((v - degrees) * 60);
        return String.format(Locale.US, "%02d°%02d′", degrees, minutes);
    }

    // Latitude first, as in "00°00′N,00°00′W".
    public static String getCoordinate(float longitude, float latitude) {
        return degreesMinutes(latitude) + (latitude >= 0 ? "N" : "S") + ","
                + degreesMinutes(longitude) + (longitude >= 0 ? "E" : "W");
    }

    // The longest prefix of at most maxLen UTF-8 bytes that does not split a character.
    public static String substring(String text, int maxLen) {
        if (text == null) {
            return null;
        }
        int bytes = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (bytes + n > maxLen) {
                break;
            }
            bytes += n;
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /**
     * Corners of the drawn text in a width x height bitmap as {left, top, right, top, right,
     * bottom, left, bottom}. Lines are drawn at baseline + line * (-ascent - 6); extendAlignType 1
     * is left (x = 4), 32 centred, 2 right, as in EltGeo.drawText.
     */
    public static float[] getGeoTextBoundDes(String text, Paint paint, float fontSize, float width,
                                             float height, float baseline, int extendAlignType) {
        String[] lines = getSplitString(text == null ? "" : text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float left = width;
        float right = 0;
        for (String line : lines) {
            float w = paint.measureText(line);
            float x = 0;
            if (extendAlignType == 1) {
                x = 4;
            } else if (extendAlignType == 32) {
                x = (width - w) / 2;
            } else if (extendAlignType == 2) {
                x = width - w;
            }
            left = Math.min(left, x);
            right = Math.max(right, x + w);
        }
        if (left > right) {
            left = right;
        }
        float top = baseline + fm.ascent;
        float bottom = baseline + (lines.length - 1) * (-fm.ascent - 6) + fm.descent;
        return new float[]{left, top, right, top, right, bottom, left, bottom};
    }

    // Lines of the text; null only for null.
    public static String[] getSplitString(String text) {
        if (text == null) {
            return null;
        }
        return text.split("\n");
    }
}
