/*
 * Resolves app-relative paths to files in internal or external storage and reads, writes, deletes,
 * checks, sizes and creates them, mostly by delegating to FileHelper2. The shared instance holds
 * the AppContextHolder captured at construction, which readBytes, readBytesAsString and the
 * free-space queries use. Internal paths go through getInternalPath and external ones through
 * getExternalPath, so every other method shares their resolution rules. Read failures become null
 * or an empty string rather than exceptions, except for files too large for an int size.
 */
package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@Deprecated
public class FileHelper {

	/**
	 * Created by the first getInstance call and reused after that.
	 */
	private static FileHelper instance;

    /**
     * Captured once in the constructor, so it reflects whatever AppContextHolder.getInstance
     * returned at that moment.
     */
    private AppContextHolder storage;

    public static FileHelper getInstance() {
        if(instance == null) {
            instance = new FileHelper();
        }
        return instance;
    }

    public FileHelper() {
        this.storage = AppContextHolder.getInstance();
    }

    public void init(Application app) {
        AppContextHolder.init(app);
    }

    @Deprecated
    public String readTextWithCharset(String fullPath, String charsetName) {
        // A missing, empty or unreadable file gives null here and an empty string below.
        byte[] byteArray = readBytes(fullPath);
        String text = "";
        if (byteArray != null && byteArray.length > 0) {
            try {
                // An unknown charset name is caught and logged, leaving the result as an empty
                // string.
                text = new String(byteArray, charsetName);
            } catch (Exception e) {
                Log.e("ssfilehelper", "", e);
            }
        }
        return text;
    }

    @Deprecated
    public String readUtf8Text(String fullPath) {
        return readTextWithCharset(fullPath, "UTF-8");
    }

    @Deprecated
    public byte[] readBytes(String fullPath) {
        // The size comes from the resolved internal path, and the buffer is allocated at exactly
        // that size; a size of zero or less means a missing or empty file.
        int size = internalFileSize(fullPath);
        if(size <= 0) { return null; }
		byte[] bytes = new byte[size];
		FileInputStream in = null;
		try {
			in = storage.openFileInput(fullPath);
			// A single read call is expected to fill the whole buffer.
			in.read(bytes);
		} catch (Exception e) {
			// A failed read returns null, as a missing file does.
			bytes = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return bytes;
    }

    @Deprecated
    public String readInternalText(String fullPath) {
        String path = getInternalPath(fullPath);
        String readtext = FileHelper2.readTextUtf8(new File(path));
        // A null result from FileHelper2 is turned into an empty string, so callers can't tell a
        // missing file from an empty one.
        return readtext == null ? "" : readtext;
    }

    @Deprecated
    public String readBytesAsString(int resourceId) {
        if(storage == null) {
            return null;
        }
        byte[] buf = FileHelper2.readRawResource(resourceId);
        if(buf == null) { return null; }
        // Decodes with the platform default charset, not a chosen one.
        return new String(buf);
    }

    @Deprecated
    public boolean writeBytes(byte data[], String fullPath) {
        String path = getInternalPath(fullPath);
        return FileHelper2.writeBytes(new File(path), data);
    }

    @Deprecated
    public boolean writeText(String body, String fullPath) {
        // Encodes with the platform default charset, and a null body throws before anything is
        // written.
        byte[] data = body.getBytes();
        return writeBytes(data, fullPath);
    }

    @Deprecated
    public boolean deleteInternalFile(String fullPath) {
        File file = new File(getInternalPath(fullPath));
        if(file.exists()) {
            // Returns false both when the file is absent and when the delete fails.
            return file.delete();
        }
        return false;
    }

    @Deprecated
    public boolean deleteExternalFile(String dirPath, String fileName) {
        File file = new File(getExternalPath(dirPath,fileName));
        if(file.exists()) {
            return file.delete();
        }
        return false;
    }

    @Deprecated
    public boolean existsInternal(String fullPath) {
        File file = new File(getInternalPath(fullPath));
        return file.exists();
    }

    @Deprecated
    public boolean existsExternal(String dirPath, String fileName) {
        File file = new File(getExternalPath(dirPath,fileName));
        return file.exists();
    }

    @Deprecated
    @SuppressLint("NewApi")
	public long getExternalAvailableSpace() {
        StatFs stat = new StatFs(storage.getExternalFilesDir(null).getAbsolutePath());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before API 18 the block count is cast to long first, so the product doesn't
            // overflow: 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is above the int
            // maximum.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        else {
            return stat.getAvailableBytes();
        }
    }

    @Deprecated
    @SuppressLint("NewApi")
	public long getInternalAvailableSpace() {
        StatFs stat = new StatFs(storage.getFilesDir().getAbsolutePath());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        else {
            return stat.getAvailableBytes();
        }
    }

    @Deprecated
    public boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Deprecated
    public int internalFileSize(String fullPath) {
        File file = new File(getInternalPath(fullPath));
        if(file.exists()) {
            // Throws IllegalArgumentException for files larger than Integer.MAX_VALUE bytes, which
            // also propagates out of readBytes.
            return toInt(file.length());
        }
        return 0;
    }

    @Deprecated
    public int externalFileSize(String dirPath, String fileName) {
        File file = new File(getExternalPath(dirPath,fileName));
        if(file.exists()) {
            return toInt(file.length());
        }
        return 0;
    }

    @Deprecated
    public boolean makeInternalDir(String fullPath) {
        boolean matched = true;
        String path = getInternalPath(fullPath);
        File file = new File(path);
        if(!file.exists()) {
            // A path that already exists returns true without checking whether it is a directory.
            matched = file.mkdirs();
        }
        return matched;
    }

    @Deprecated
    public boolean makeExternalDir(String dirPath) {
        boolean matched = true;
        // An empty file name makes the directory path itself the target.
        String path = getExternalPath(dirPath, "");
        File file = new File(path);
        if(!file.exists()) {
            matched = file.mkdirs();
        }
        return matched;
    }

    @Deprecated
    public String getInternalPath(String fullPath) {
        return FileHelper2.getInternalFile(fullPath).getAbsolutePath();
    }

    @Deprecated
    public String getExternalPath(String dirPath, String fileName) {
        String fullPath = FileHelper2.joinPath(dirPath, fileName);
        // A joined path that starts with "#" has the marker removed and is returned as is, without
        // any storage root applied.
        if (fullPath.startsWith("#")) {
            return fullPath.substring(1);
        }
        String path;
        // Below API 23 the path is resolved against the shared external storage root; from API 23
        // on, against the app's external files location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            path = FileHelper2.getExternalStorageFile(fullPath).getAbsolutePath();
        } else {
            path = FileHelper2.getExternalFile(fullPath).getAbsolutePath();
        }
        return path;
    }

    @Deprecated
    public String readExternalText(String dirPath, String fileName) {
        String path = getExternalPath(dirPath,fileName);
        String readtext = FileHelper2.readTextUtf8(new File(path));
        return readtext == null ? "" : readtext;
    }

    @Deprecated
    public int toInt(long n) {
        // Example: 3,000,000,000 exceeds 2,147,483,647 and throws rather than wrapping to a
        // negative int.
        if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (n + " cannot be cast to int without changing its value.");
        }
        return (int) n;
    }

}
