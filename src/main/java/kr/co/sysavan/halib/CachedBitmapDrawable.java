/*
 * Draws a bitmap held by an ImageManager cache entry, optionally cropped, resized to a target size
 * or transformed by a caller's matrix. Each static factory builds a cache key from the image
 * source (resource, asset, file or byte array), registers a loader callback with obtainEntry, and
 * wraps the entry it gets back. No field keeps the bitmap: size updates and draws fetch it again
 * through getBitmap each time. Source, intrinsic and target sizes use -1 for unknown or unset, and
 * updateSize refreshes them when the density changes or when onBitmapLoaded asks for it. After
 * release hands the entry back to the cache, getBitmap returns null and nothing is drawn; release
 * may run only once, and finalize calls it if the owner has not.
 */
package kr.co.sysavan.halib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;

public class CachedBitmapDrawable extends Drawable implements BitmapListener {
    /**
     * Every bitmap fetch, release and recycle for this drawable goes through this cache.
     */
    protected ImageManager cache;
    public ImageManager.CacheEntry key;
    /**
     * Only passed on to releaseEntry when the drawable is released; the cache decides what it
     * means.
     */
    protected boolean keepCached = false;
    /**
     * Picks how getBitmap fetches: requestBitmap with this drawable as the listener when true,
     * loadBitmap with a null listener when false.
     */
    protected boolean attachCallback = false;

    private static final int PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
            | Paint.ANTI_ALIAS_FLAG;

    /**
     * Used by draw and by the alpha, filter, dither and anti-alias setters; drawWithMatrix draws
     * with the caller's paint instead, so these settings do not reach it.
     */
    protected Paint paint = new Paint(PAINT_FLAGS);

    /**
     * Set only by release; from then on getBitmap returns null.
     */
    protected boolean released = false;

    /**
     * Target density handed to getScaledWidth/Height when the intrinsic size is computed.
     */
    private int densityDpi = DisplayMetrics.DENSITY_DEFAULT;

    // 비트맵에서 잘라 그릴 영역 (null 이면 전체).
    private Rect cropRect = null;
    /**
     * Reused on every draw to receive the bounds without allocating.
     */
    private final Rect destRect = new Rect();

    /**
     * Pixel size of the bitmap as decoded; -1 until updateSize sees a bitmap.
     */
    private int sourceWidth = -1;
    private int sourceHeight = -1;

    /**
     * Density-scaled size reported to layouts through getIntrinsicWidth/Height; -1 means unknown.
     */
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;

    /**
     * Size the bitmap should be shown at, or -1 for none; when it is set, draw reads cropRect in
     * this target space.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;

    public CachedBitmapDrawable(ImageManager cache, ImageManager.CacheEntry key,
            boolean attachCallback, boolean keepCached) {
        this.cache = cache;
        this.key = key;
        this.attachCallback = attachCallback;
        this.keepCached = keepCached;
    }

    /**
     * The loader runs whenever the cache asks for the bitmap. decodeResource can return null here,
     * whereas the asset, file and byte-array loaders fall back to a placeholder.
     */
    public static CachedBitmapDrawable fromResource(ImageManager cache, final Resources res,
            final int resId, boolean attachCallback, boolean keepCached) {

        ImageManager.CacheEntry key = cache.obtainEntry("@res:" + resId,
                new ImageManager.BitmapCallback() {
                    @Override
                    public Bitmap load(ImageManager.CacheEntry entry,
                            BackgroundTask<Long, Long, Long> owner) {
                        Logger.log("SSImageDrawable", "LoadFromResource " + resId);
                        return BitmapFactory.decodeResource(res, resId);
                    }
                });
        CachedBitmapDrawable drw = new CachedBitmapDrawable(cache, key, attachCallback, keepCached);

        // The density is set before updateSize so the intrinsic size follows this Resources'
        // screen density and not the 160-dpi default.
        drw.setDensity(res.getDisplayMetrics().densityDpi);
        // updateSize calls getBitmap, so the bitmap is requested right away.
        drw.updateSize();

        return drw;
    }

    public static CachedBitmapDrawable fromResourceSampled(ImageManager cache, final Resources res,
            final int resId, boolean attachCallback, boolean keepCached, final int sampleSize,
            boolean defered) {
        return fromResourceSampledWithSuffix(cache, res, resId, attachCallback, keepCached,
                sampleSize, defered, "");
    }

    public static CachedBitmapDrawable fromResourceSampledWithSuffix(ImageManager cache,
            final Resources res, final int resId, boolean attachCallback, boolean keepCached,
            final int sampleSize, boolean defered, String suffix) {

        ImageManager.CacheEntry key = cache.obtainEntry("@res:" + resId + suffix,
                new ImageManager.BitmapCallback() {
                    @Override
                    public Bitmap load(ImageManager.CacheEntry entry,
                            BackgroundTask<Long, Long, Long> owner) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inDither = true;
                        // A 16 KB scratch buffer for the decoder; inSampleSize 2 gives half the
                        // width and height, 4 a quarter.
                        opt.inTempStorage = new byte[16 * 1024];
                        opt.inSampleSize = sampleSize;

                        return BitmapFactory.decodeResource(res, resId, opt);
                    }
                });

        CachedBitmapDrawable drw = new CachedBitmapDrawable(cache, key, attachCallback, keepCached);

        // A deferred drawable skips getBitmap here, so nothing is fetched at construction and the
        // sizes stay -1 until updateSize runs.
        if (!defered) {
            drw.updateSize();
        } else {
            drw.sourceWidth = -1;
            drw.sourceHeight = -1;
            drw.intrinsicWidth = -1;
            drw.intrinsicHeight = -1;
        }

        return drw;
    }

    public static CachedBitmapDrawable fromAsset(ImageManager cache, final Resources res,
            final String assetPath, boolean attachCallback, boolean keepCached) {
        // The "@res:", "@asset:", "@file:" and "@byte_array:" prefixes keep keys from different
        // sources apart, so an asset and a file with the same path text do not share an entry.
        ImageManager.CacheEntry key = cache.obtainEntry("@asset:" + assetPath,
                new ImageManager.BitmapCallback() {
                    @Override
                    public Bitmap load(ImageManager.CacheEntry entry,
                            BackgroundTask<Long, Long, Long> owner) {
                        Logger.log("SSImageDrawable", "loadFromAsset " + assetPath);

                        Bitmap bmp;
                        try {
                            InputStream is = res.getAssets().open(assetPath);
                            bmp = BitmapFactory.decodeStream(is);
                            is.close();
                        } catch (IOException e) {
                            bmp = null;
                        }
                        // A failed open or decode still yields a bitmap, the 1x1 transparent
                        // placeholder, so this loader never returns null.
                        if (bmp == null)
                            bmp = createPlaceholder();
                        return bmp;
                    }
                });
        CachedBitmapDrawable drw = new CachedBitmapDrawable(cache, key, attachCallback, keepCached);

        drw.updateSize();
        return drw;
    }

    public static CachedBitmapDrawable fromFile(ImageManager cache, final String path,
            boolean attachCallback, boolean keepCached) {
        ImageManager.CacheEntry key = cache.obtainEntry("@file:" + path,
                new ImageManager.BitmapCallback() {
                    @Override
                    public Bitmap load(ImageManager.CacheEntry entry,
                            BackgroundTask<Long, Long, Long> owner) {
                        Bitmap bmp = BitmapFactory.decodeFile(path);
                        if (bmp == null) {
                            bmp = createPlaceholder();
                        }
                        return bmp;
                    }
                });
        CachedBitmapDrawable drw = new CachedBitmapDrawable(cache, key, attachCallback, keepCached);

        drw.updateSize();
        return drw;
    }

    public static CachedBitmapDrawable fromFileSampled(ImageManager cache, final String path,
            boolean attachCallback, boolean keepCached, final int sampleSize, boolean defered) {
        return fromFileSampledWithSuffix(cache, path, attachCallback, keepCached, sampleSize,
                defered, "");
    }

    public static CachedBitmapDrawable fromFileSampledWithSuffix(ImageManager cache,
            final String path, boolean attachCallback, boolean keepCached, final int sampleSize,
            boolean defered, String suffix) {

        // As in the resource variant, the suffix keeps other sample sizes of the same path in
        // separate entries.
        ImageManager.CacheEntry key = cache.obtainEntry("@file:" + path + suffix,
                new ImageManager.BitmapCallback() {
                    @Override
                    public Bitmap load(ImageManager.CacheEntry entry,
                            BackgroundTask<Long, Long, Long> owner) {

                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inDither = true;
                        opt.inTempStorage = new byte[16 * 1024];
                        opt.inSampleSize = sampleSize;

                        Bitmap bmp = BitmapFactory.decodeFile(path, opt);

                        if (bmp == null)
                            bmp = createPlaceholder();

                        return bmp;
                    }
                });

        CachedBitmapDrawable drw = new CachedBitmapDrawable(cache, key, attachCallback, keepCached);

        if (!defered) {
            drw.updateSize();
        } else {
            drw.sourceWidth = -1;
            drw.sourceHeight = -1;
            drw.intrinsicWidth = -1;
            drw.intrinsicHeight = -1;
        }
        return drw;
    }

    public static CachedBitmapDrawable fromByteArray(ImageManager cache, final byte[] bytes,
            boolean attachCallback, boolean keepCached) {
        // This identity hash code stays as the key only if MD5 is unavailable; in that case equal
        // bytes held in two arrays get different keys.
        String key = String.valueOf(bytes.hashCode());
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(bytes);
            // BigInteger(1, digest) reads the 16 bytes as a positive number, and %032x pads it to
            // 32 hex digits, so digests that start with zero bytes keep a fixed width.
            key = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
        }
        ImageManager.CacheEntry e = cache.obtainEntry("@byte_array:" + key,
                new ImageManager.BitmapCallback() {
                    @Override
                    public Bitmap load(ImageManager.CacheEntry entry,
                            BackgroundTask<Long, Long, Long> owner) {
                        // The array is captured by reference, so the loader decodes whatever it
                        // holds when the cache runs it.
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bmp == null)
                            bmp = createPlaceholder();
                        return bmp;
                    }
                });

        CachedBitmapDrawable drw = new CachedBitmapDrawable(cache, e, attachCallback, keepCached);
        drw.updateSize();

        return drw;
    }

    private static Bitmap createPlaceholder() {
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.TRANSPARENT);
        return bmp;
    }

    /**
     * Reads the bitmap through getBitmap; with none (released or not loaded) all four sizes go to
     * -1. Example: a 100x50 bitmap whose own density is 160 reports 200x100 at densityDpi 320.
     */
    public void updateSize() {
        Bitmap bmp = getBitmap();
        if (bmp == null) {
            sourceWidth = sourceHeight = intrinsicWidth = intrinsicHeight = -1;
        } else {
            sourceWidth = bmp.getWidth();
            sourceHeight = bmp.getHeight();
            intrinsicWidth = bmp.getScaledWidth(densityDpi);
            intrinsicHeight = bmp.getScaledHeight(densityDpi);
        }
    }

    public void setDensity(int density) {
        // Canvas.getDensity returns 0 when the canvas has no density, and 0 is mapped to the
        // default instead of being used for scaling.
        this.densityDpi = density == 0 ? DisplayMetrics.DENSITY_DEFAULT : density;
        if (getBitmap() != null)
            updateSize();
    }

    public void setTargetSize(int width, int height) {
        // Invalidates only on a real change; the intrinsic sizes stay density-based and are not
        // touched.
        boolean changed = this.targetWidth != width || this.targetHeight != height;
        this.targetWidth = width;
        this.targetHeight = height;
        if (changed)
            invalidateSelf();
    }

    @Override
    public void onBitmapLoaded(Bitmap bmp, boolean invalidate) {
        if (invalidate)
            updateSize();
        else {
            Logger.log("image", "invalidateSelf() " + key.toString());
            invalidateSelf();
        }
    }

    public void setDensityFromCanvas(Canvas cvs) {
        setDensity(cvs.getDensity());
    }

    public void setCropRect(Rect rc) {
        // Copied, so later changes to the caller's Rect do not move the crop.
        this.cropRect = new Rect(rc);
    }

    public void setDensityFromMetrics(DisplayMetrics metrics) {
        // Unlike setDensity, this stores a 0 density unchanged.
        this.densityDpi = metrics.densityDpi;
        if (getBitmap() != null)
            updateSize();
    }

    public void setAntiAlias(boolean aa) {
        paint.setAntiAlias(aa);
    }

    /**
     * Called by every size update and draw, so each of these goes back to the cache for the
     * bitmap.
     */
    public final Bitmap getBitmap() {
        if (released)
            return null;

        if (attachCallback)
            return cache.requestBitmap(this.key, this);
        else
            return cache.loadBitmap(this.key, null);
    }

    /**
     * Precedence is crop size, then target size, then decoded size; the result is -1 when none is
     * known.
     */
    public int getDisplayHeight() {
        if (cropRect != null)
            return cropRect.height();
        else if (targetHeight != -1)
            return targetHeight;
        else
            return sourceHeight;
    }

    /**
     * Same precedence as getDisplayHeight.
     */
    public int getDisplayWidth() {
        if (cropRect != null)
            return cropRect.width();
        else if (targetWidth != -1)
            return targetWidth;
        else
            return sourceWidth;
    }

    public void draw(Canvas canvas) {
        Bitmap bmp = getBitmap();
        if (bmp != null) {
            // The whole bounds are the destination; cropping narrows only the source rectangle.
            this.copyBounds(destRect);
            Rect rc;
            // With no target size, or no crop, cropRect is used in bitmap pixels as it stands, and
            // null draws the whole bitmap.
            if (targetWidth == -1 || cropRect == null) {
                rc = cropRect;
            } else {
                // cropRect is in target-size coordinates and is scaled back to source pixels, e.g.
                // source width 400, target 200 and crop left 50 give source left 100.
                float scaleX = (float) sourceWidth / targetWidth;
                float scaleY = (float) sourceHeight / targetHeight;
                scratchRect.set(
                        (int) (scaleX * cropRect.left),
                        (int) (scaleY * cropRect.top),
                        (int) (scaleX * cropRect.right),
                        (int) (scaleY * cropRect.bottom)
                );
                rc = scratchRect;
            }
            canvas.drawBitmap(bmp, rc, destRect, paint);
        }
    }

    public void setDither(boolean dither) {
        paint.setDither(dither);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        paint.setFilterBitmap(filter);
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases only if the owner has not, since a second release throws.
        if (!released)
            release();
        super.finalize();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    public boolean isReleased() {
        return released;
    }

    public void releaseReference() {
        // Hands the entry to recycleEntry without setting released, so getBitmap still calls into
        // the cache afterwards.
        cache.recycleEntry(key);
    }

    public void release() {
        if (released)
            throw new IllegalStateException("Already released");
        // The flag is set first so getBitmap returns null from here on; clearing the callback
        // means later invalidateSelf calls reach no view.
        released = true;
        setCallback(null);
        cache.releaseEntry(key, keepCached);
    }

    public int getChangingConfigurations() {
        return super.getChangingConfigurations();
    }

    /**
     * Reused by draw for the scaled crop rectangle.
     */
    Rect scratchRect = new Rect();

    /**
     * 상위 클라이언트가 주는 matrix 를 받아 render
     */
    public void drawWithMatrix(Canvas canvas, Matrix matrix, Paint paint) {
        Bitmap bmp = getBitmap();
        if (bmp != null) {
            // The caller's matrix is copied into the reused field and the argument is left
            // unchanged.
            this.matrix.set(matrix);

            // crop 상태이면 translate 추가.
            if (cropRect != null) {
                // The pre operations apply to bitmap points before the caller's matrix. Points are
                // first scaled to the target size, then shifted so the crop's top-left lands at
                // the origin.
                this.matrix.preTranslate(-cropRect.left, -cropRect.top);
            }

            // 목표 크기가 지정된 경우 그 크기로 scale.
            if (targetWidth != -1) {
                // Example: source 400x300 with target 200x150 scales by 0.5, and a crop at (20,10)
                // in target space then shifts by (-20,-10).
                this.matrix.preScale((float) targetWidth / sourceWidth, (float) targetHeight
                        / sourceHeight);
            }

            canvas.drawBitmap(bmp, this.matrix, paint);
        }
    }

    /**
     * Reused by drawWithMatrix so no Matrix is allocated per draw.
     */
    Matrix matrix = new Matrix();
}
