/*
 * Static helpers for the app's file and resource I/O: reading bytes or text from files, assets and
 * raw resources, writing and copying files, MD5 hashing, MIME lookup, and checks of storage space,
 * permission and mount state. The text readers wrap the byte readers, and writeText and
 * writeTextUtf8 both end in writeBytes. Most read and write failures are logged and come back as
 * null or false. A bad encoding name becomes an IllegalStateException instead. Calls that need a
 * context go through the shared app holder, and the internal and external files directories are
 * looked up once and cached in static fields.
 */
package kr.co.sysavan.sspatcher;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class FileHelper2 {
	/**
	 * Taken once when the class loads; readRawResource, readAppAsset, readAppAssetText,
	 * getInternalFile, getExternalFile and hasStoragePermission reach the app context through it.
	 */
	private static AppContextHolder app = AppContextHolder.getInstance();
    private static final String LOG_TAG = "sspatcher_ssfilehelper";

    /**
     * Set by getInternalFile on first use and reused afterwards, so later calls skip the context
     * lookup.
     */
    private static File filesDir;
    /**
     * Filled by getExternalFile; while the lookup returns null nothing is cached, so the next call
     * asks the context again.
     */
    private static File externalFilesDir;
    
    private FileHelper2() {
    }

    /**
     * Below GINGERBREAD the result is free blocks times block size from StatFs. Both are cast to
     * long first, so 3,000,000 blocks of 4096 bytes give 12,288,000,000 instead of overflowing an
     * int. Newer versions ask File.getUsableSpace directly.
     */
    public static long getUsableSpace(File path) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
            StatFs stats = new StatFs(path.getAbsolutePath());
    		return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
        } else {
            return path.getUsableSpace();
        }
    }

    /**
     * assets로 부터 읽어오기
     */
    public static String readAssetText(AssetManager assets, String path, String encoding) {
        // A missing or unreadable asset comes back as null from readAssetBytes and is passed on as
        // null; only an unknown encoding name throws, wrapped as an unchecked
        // IllegalStateException.
        byte[] data = readAssetBytes(assets, path);
        if (data != null) {
            try {
                return new String(data, encoding);
            } catch(Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * 파일로 부터 읽어오기
     */
    public static String readText(File file, String encoding) {
        // readBytes gives null for a missing or empty file as well as on a read error, so a
        // zero-length file yields null rather than an empty string.
        byte[] data = readBytes(file);
        if (data != null) {
            try {
                return new String(data, encoding);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * mime type 얻기 (확장자 기반으로)
     */
    public static String getMimeType(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }

        // Everything after the last dot is the extension, so "archive.tar.gz" gives "gz". A name
        // with no dot is looked up whole, and a name ending in a dot looks up an empty extension.
        String ext = filename;
        int dotPos = filename.lastIndexOf('.');
        if (dotPos >= 0) {
            ext = filename.substring(dotPos + 1);
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String restored = mime.getMimeTypeFromExtension(ext);

        if (restored != null) {
            return restored;
        }
        return null;
    }

    public static String joinPath(String dir, String filename) {
        // Every "//" produced by the join is collapsed, so ("/data/", "a.txt") becomes
        // "/data//a.txt" and then "/data/a.txt". A null filename leaves a trailing slash, as in
        // "dir/".
        return (dir + "/" + (filename != null ? filename : "")).replace("//", "/");
    }

    public static boolean isExternalWritable() {
        // Both the storage permission and the read-write mounted state are required; either one
        // failing gives false.
        return hasStoragePermission() && isExternalStorageMounted();
    }

    /**
     * 파일 복사.
     *
     * @param destFile 작성될 파일 이름
     * @param srcFile  원본 파일
     * @return 성공 여부
     */
    public static boolean copyFile(File destFile, File srcFile) {
        // Nothing is touched when either argument is null or the source is missing; the result is
        // simply false.
        if (destFile == null || srcFile == null || srcFile.exists() == false) {
            return false;
        }

        // 부모 디렉토리가 존재하는지 확인
        File parentDir = destFile.getParentFile();
        // Unlike writeBytes, this never creates the parent directory, so copying into a missing
        // folder returns false.
        if (parentDir == null) {
            return false;
        } else if (!parentDir.exists()) {
            Log.e(LOG_TAG, "coptFile : not exist parent directory : " + parentDir.getPath());
            return false;
        }

        FileChannel in = null;
        FileChannel out = null;
        boolean result = false;
        try {
            in = new FileInputStream(srcFile).getChannel();
            // Opening the output stream creates or truncates destFile, so an existing file is
            // overwritten even if the transfer later falls short.
            out = new FileOutputStream(destFile).getChannel();
            // A single transferTo call may copy fewer than size() bytes, which counts as a failure.
            result = in.transferTo(0, in.size(), out) == in.size();
        } catch (Exception e) {
            // Any I/O error is logged and leaves result false.
            Log.e(LOG_TAG, "", e);
        } finally {
            // Each channel is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            if (in != null) {
                try { in.close(); } catch(Exception ignored) {}
            }

            if (out != null) {
                try { out.close(); } catch(Exception ignored) {}
            }
        }

        return result;
    }

    public static boolean writeTextUtf8(File file, String content) {
        return writeText(file, content, "UTF-8");
    }

    public static boolean writeText(File file, String content, String encoding) {
        try {
            // An unknown encoding and a null content both surface from this catch as
            // IllegalStateException, while write errors come back from writeBytes as false.
            return writeBytes(file, content.getBytes(encoding));
        } catch(Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 해당 파일에 byte 데이터 기록하기.
     *
     * @param file 기록할 파일
     * @param data 기록한 데이터
     * @return 성공 여부
     */
    public static boolean writeBytes(File file, byte[] data) {
        File parentDir = file.getParentFile();
        // mkdirs returns false when the directory already exists, so the error is logged only if
        // no directory is there afterwards. The write is still attempted and then fails into the
        // catch.
        if (parentDir.mkdirs() == false) {
            if (parentDir.isDirectory() == false) {
                Log.e(LOG_TAG, "Failed to create the directory : " + parentDir.getAbsolutePath());
            }
        }

        boolean result = false;
        FileOutputStream fos = null;
        try {
            // FileOutputStream replaces any existing content of the file.
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            // result turns true only after both write and close succeed; the second close in
            // finally has no effect on an already closed stream.
            result = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            if (fos != null) try { fos.close(); } catch(IOException ignored) {}
        }

        return result;
    }

    /**
     * res/raw 로 부터 읽어오기.
     */
    public static byte[] readRawResource(int resId) {
        byte[] data = null;
        InputStream fs = null;
        try {
            fs = app.getResources().openRawResource(resId);
            // The buffer is sized from available() and filled by one read call. Any exception,
            // including an unknown resource id, is logged and yields null.
            data = new byte[fs.available()];
            fs.read(data);
            fs.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
            data = null;
        } finally {
            try { if (fs != null) fs.close(); } catch(Exception ignored) {}
        }

        return data;
    }

    /**
     * 해당 assets로 부터 읽어오기
     */
    public static byte[] readAssetBytes(AssetManager assets, String path) {
        byte[] data = null;
        InputStream fs = null;
        try {
            fs = assets.open(path);
            // Sized and read the same way as readRawResource; a path not present in the assets
            // makes open throw, which ends as null.
            data = new byte[fs.available()];
            fs.read(data);
            fs.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
            data = null;
        }
        finally {
            try { if (fs != null) fs.close(); } catch(Exception ignored) {}
        }

        return data;
    }

    /**
     * 해당 디렉토리로 부터 상대경로의 파일 얻기
     */
    private static File resolvePath(File basePath, String path) {
        // One leading slash is stripped so the path stays under basePath, e.g. "/logs/a.txt"
        // resolves to basePath/logs/a.txt; a null path resolves to basePath itself.
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }

        return path != null ? new File(basePath, path) : new File(basePath, "");
    }

    /**
     * 외부 파일 가져오기
     *
     * @param path 파일 경로
     * @return 파일
     */
    public static File getExternalFile(String path) {
        if (externalFilesDir == null) {
            externalFilesDir = app.getExternalFilesDir(null);
        }

        // Returns null instead of a File while the app-specific external directory is unavailable,
        // so callers must check before use.
        return externalFilesDir != null ? resolvePath(externalFilesDir, path) : null;
    }

    /**
     * app/assets/ 경로로 부터 읽어오기.
     *
     * @param path assets
     */
    public static byte[] readAppAsset(String path) {
        return readAssetBytes(app.getAssets(), path);
    }

    /**
     * app/assets/ 경로로 부터 읽어오기.
     *
     * @param path assets
     */
    public static String readAppAssetText(String path) {
        // Both convenience variants fix the encoding to UTF-8 and keep readAssetText's rules for
        // null results and exceptions.
        return readAssetText(app.getAssets(), path, "UTF-8");
    }

    /**
     * assets 로 부터 읽어오기
     */
    public static String readAssetText(AssetManager assets, String path) {
        return readAssetText(assets, path, "UTF-8");
    }

    /**
     * 파일의 MD5 해시를 계산합니다.
     */
    public static String computeMd5(File file) {
        String md5 = null;

        try {
            // A missing file skips hashing and returns null; read errors and algorithm errors are
            // logged and also return null.
            if (file.exists()) {
                FileInputStream input = new FileInputStream(file);
                MessageDigest digest = MessageDigest.getInstance("MD5");
                DigestInputStream digestInputStream = new DigestInputStream(input, digest);

                byte[] buffer = new byte[8192];
                // Reading through DigestInputStream updates the digest as a side effect, so the
                // loop body is empty and the file is consumed 8192 bytes at a time instead of
                // loaded whole.
                while (digestInputStream.read(buffer) != -1) {
                }

                input.close();
                byte[] hashed = digest.digest();
                // Signum 1 keeps the value positive and %032x pads with leading zeros, so a digest
                // whose first byte is 0x0a still prints as 32 hex characters beginning "0a".
                md5 = String.format("%032x", new BigInteger(1, hashed));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return md5;
    }

    /**
     * 외부 저장소가 마운트 되었는지 여부
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // The literal is the value of Environment.MEDIA_MOUNTED; a read-only mount ("mounted_ro")
        // or any other state counts as not mounted.
        return "mounted".equals(state);
    }

    /**
     * 내부 파일 얻기
     */
    public static File getInternalFile(String path) {
        if (filesDir == null) {
            filesDir = app.getFilesDir();
        }

        return resolvePath(filesDir, path);
    }

    /**
     * 저장소 쓰기 권한이 있는지 여부
     */
    public static boolean hasStoragePermission() {
        boolean granted = true;

        // Before M there are no runtime grants, so the manifest grant is checked with
        // checkPermission for this process's pid and uid; READ_EXTERNAL_STORAGE is only checked
        // from JELLY_BEAN up.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
    		int writePermissionCheck = PackageManager.PERMISSION_GRANTED;
    		int readPermissionCheck = PackageManager.PERMISSION_GRANTED;
    		try {
    			writePermissionCheck = app.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid());
    			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
        			readPermissionCheck = app.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid());
    			}
    		} catch ( Exception e ) {
    			// If a check throws, the variables keep their initial PERMISSION_GRANTED, so the
    			// error counts as granted.
    			Logger.e(LOG_TAG, "", e);
    		}
    		// True only when the write and read results are both PERMISSION_GRANTED.
    		granted = !(writePermissionCheck != PackageManager.PERMISSION_GRANTED 
    					|| readPermissionCheck != PackageManager.PERMISSION_GRANTED);
        } else {
	    	// From M on only WRITE_EXTERNAL_STORAGE is checked, through the context's
	    	// checkSelfPermission.
	    	int writePermissionCheck = app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	
	        granted = writePermissionCheck == PackageManager.PERMISSION_GRANTED;
        }

        return granted;
    }

    /**
     * 해당 파일의 mimetype 얻기
     */
    public static String getMimeTypeOf(File file) {
        if (file == null) {
            return null;
        }
        // Only the name's extension is used; the file need not exist and its contents are never
        // read.
        return getMimeType(file.getName());
    }

    /**
     * 해당 볼륨의 용량 구하기
     */
    public static long getTotalSpace(File path) {
	    // Same calculation as getUsableSpace but with the total block count, giving the volume's
	    // full size rather than the free part.
	    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
	        StatFs stats = new StatFs(path.getAbsolutePath());
	        return (long) stats.getBlockCount() * (long) stats.getBlockSize();
	    } else {
	        return path.getTotalSpace();
	    }
    }

    public static File getExternalStorageFile(String path) {
        // Resolves against the shared external storage root rather than the app's own directory,
        // with no caching and no null check, unlike getExternalFile.
        return resolvePath(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * 파일 내용 읽어오기
     *
     * @param filePath 파일 경로
     * @return 파일 데이터
     */
    public static byte[] readBytes(File filePath) {
        // File.length() is 0 for both a missing and an empty file, so both return null without
        // opening anything.
        int length = (int)filePath.length();
        if (length <= 0) {
            return null;
        }

        byte[] data = new byte[length];
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(filePath);
            // One read call is expected to fill the whole buffer; any exception is logged and
            // turns the result into null.
            fs.read(data);
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
            data = null;
        } finally {
            if (fs != null) try { fs.close(); } catch(IOException e) {};
        }

        return data;
    }

    /**
     * 파일 내용 UTF-8로 읽어오기.
     * @param filePath 파일 경로
     * @return 파일 내용
     */
    public static String readTextUtf8(File filePath) {
        return readText(filePath, "UTF-8");
    }
}
