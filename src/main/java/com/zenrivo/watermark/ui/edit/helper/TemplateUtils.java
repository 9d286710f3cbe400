package com.zenrivo.watermark.ui.edit.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.TPImageItem;
import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.utility.PhotoUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Geometry, frame drawing and picture loading shared by the template elements and managers.
 */
public final class TemplateUtils {

    /**
     * Where a template's pictures live. A wrapped string is the prefix followed by a path:
     * ASSETPART a folder under assets, SDPART a folder on storage, SDABS one picture file on
     * storage.
     */
    public enum Scheme {
        ASSETPART("assetspart://"),
        SDPART("sdpart://"),
        SDABS("sdabs://");

        private final String prefix;

        Scheme(String prefix) {
            this.prefix = prefix;
        }

        public String wrap(String path) {
            return prefix + path;
        }

        public boolean belongsTo(String uri) {
            return uri != null && uri.startsWith(prefix);
        }

        public String crop(String uri) {
            return uri.substring(prefix.length());
        }

        public static Scheme ofUri(String uri) {
            for (Scheme s : values()) {
                if (s.belongsTo(uri)) {
                    return s;
                }
            }
            return null;
        }
    }

    private TemplateUtils() {
    }

    public static float getDistanceOfTwoPoints(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Whether (x, y) lies inside the convex quadrilateral with corners 0..3 in order (left-top,
     * right-top, right-bottom, left-bottom, possibly rotated): the point is on the same side of
     * all four edges.
     */
    public static boolean rectContain(float x, float y, float x0, float y0, float x1, float y1,
                                      float x2, float y2, float x3, float y3) {
        float c0 = cross(x0, y0, x1, y1, x, y);
        float c1 = cross(x1, y1, x2, y2, x, y);
        float c2 = cross(x2, y2, x3, y3, x, y);
        float c3 = cross(x3, y3, x0, y0, x, y);
        boolean allPos = c0 >= 0 && c1 >= 0 && c2 >= 0 && c3 >= 0;
        boolean allNeg = c0 <= 0 && c1 <= 0 && c2 <= 0 && c3 <= 0;
        return allPos || allNeg;
    }

    private static float cross(float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    /**
     * Dashed, rounded outline through the first four corners of pts (left-top, right-top,
     * right-bottom, left-bottom); later values such as the centre are ignored.
     */
    public static void drawRoundRect(Canvas canvas, float[] pts) {
        float dash = WApplication.dip2px(4);
        Paint paint = framePaint(Color.WHITE, WApplication.dip2px(1.5f));
        paint.setPathEffect(new ComposePathEffect(new DashPathEffect(new float[]{dash, dash}, 0),
                new CornerPathEffect(WApplication.dip2px(3))));
        canvas.drawPath(outline(pts), paint);
    }

    /**
     * Solid, rounded outline through the first four corners of pts.
     */
    public static void drawRoundRectFullLine(Canvas canvas, float[] pts) {
        Paint paint = framePaint(Color.WHITE, WApplication.dip2px(1.5f));
        paint.setPathEffect(new CornerPathEffect(WApplication.dip2px(3)));
        canvas.drawPath(outline(pts), paint);
    }

    /**
     * Thin dashed outline of one element inside a group, so the parts a user can tap show.
     */
    public static void drawElementFrame(Canvas canvas, TElement element) {
        float dash = WApplication.dip2px(2);
        Paint paint = framePaint(Color.YELLOW, WApplication.dip2px(1));
        paint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
        canvas.drawPath(outline(element.getwDes()), paint);
    }

    private static Paint framePaint(int color, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(1, 0, 0, Color.DKGRAY);
        return paint;
    }

    private static Path outline(float[] pts) {
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[4], pts[5]);
        path.lineTo(pts[6], pts[7]);
        path.close();
        return path;
    }

    /**
     * Loads the picture of an image item at exactly width x height. index picks among several
     * picture variants (the colour-panel index); with one picture it is ignored. A picture path
     * carrying its own Scheme, or an absolute one, is used as is; otherwise it is relative to
     * rootPath, which is a
     * wrapped template folder, "sdabs://", "__custom_", "__mytp_" or null (then the path is a
     * file path). Returns null when nothing can be read.
     */
    public static Bitmap getBitmap(String rootPath, TPItemBase itemBase, int width, int height, int index) {
        if (itemBase == null || width <= 0 || height <= 0) {
            return null;
        }
        String picture = picturePath(itemBase, index);
        if (picture == null || picture.length() == 0) {
            return null;
        }
        boolean asset;
        String location;
        Scheme own = Scheme.ofUri(picture);
        if (own != null) {
            asset = own == Scheme.ASSETPART;
            location = own.crop(picture);
        } else if (picture.startsWith("/")) {
            // an absolute picture (a painting, a picked photo) whatever the root
            asset = false;
            location = picture;
        } else {
            Scheme root = Scheme.ofUri(rootPath);
            if (root == Scheme.ASSETPART || root == Scheme.SDPART) {
                asset = root == Scheme.ASSETPART;
                location = root.crop(rootPath) + "/" + picture;
            } else {
                asset = false;
                location = picture;
            }
        }
        // A downloaded template keeps its absolute folder even when its des leaves state 0.
        if (asset && location.startsWith("/")) {
            asset = false;
        }
        return decodeAtSize(asset, location, width, height);
    }

    private static String picturePath(TPItemBase itemBase, int index) {
        List<TPImageItem> items = itemBase.getImgItems();
        TPImageItem item;
        if (items != null && items.size() > 1 && index >= 0 && index < items.size()) {
            item = items.get(index);
        } else {
            item = itemBase.getImgItem();
        }
        return item == null ? null : item.getPath();
    }

    private static InputStream open(boolean asset, String location) throws IOException {
        if (asset) {
            return WApplication.get().getAssets().open(location);
        }
        return new FileInputStream(location);
    }

    private static Bitmap decodeAtSize(boolean asset, String location, int width, int height) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = open(asset, location);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inSampleSize = PhotoUtil.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            in = open(asset, location);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            if (decoded == null) {
                return null;
            }
            if (decoded.getWidth() == width && decoded.getHeight() == height) {
                return decoded;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
            if (scaled != decoded) {
                decoded.recycle();
            }
            return scaled;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
