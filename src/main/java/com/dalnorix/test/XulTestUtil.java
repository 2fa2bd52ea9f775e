/*
 * Static helpers for bitmap checks. compareBitmap builds a per-byte difference image of two
 * bitmaps, drops small differences, median-filters each color channel and reports a mismatch if
 * any non-zero value survives; saveBitmapCompareResult writes the images as PNGs. getTestReportDir
 * creates a timestamped report directory under the test root and keeps it in the static
 * mReportDir. saveBitmap and loadBitmap use a Bitmap subfolder of that directory, so they depend
 * on it being set earlier in the process.
 */
package com.dalnorix.test;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * 内建测试工具类。
 * <p>由于该类中的方法功能比较简单、通用，所以内建在测试包中。该类中的方法用于：</p>
 * <li>加载、保存位图</li>
 * <li>对测试结果进行检验用Bitmap比较等</li>
 * <li>管理测试报告文件夹，按时间创建测试报告目录</li>
 */
public class XulTestUtil {

    /**
     * Bitmap比较结果，包括比较结果以及比较失败时的期望图像、实际图像、比较结果图像
     */
    public static class BitmapCompareResult {
        /**
         * 期望图像资源
         */
        public Bitmap mExpectedBitmap;

        /**
         * 实际图像资源
         */
        public Bitmap mActualBitmap;

        /**
         * 比较结果图像
         */
        public Bitmap mCompareResult;

        /**
         * 实际图像与期望图像是否匹配
         */
        public boolean mIsEquals;
    }

    /**
     * 图片中一个像素点的字节数
     */
    private static final int BYTE_COUNT_PER_PIXEL = 4;

    /**
     * 图片中代表Alpha通道的字节下标
     */
    private static final int ALPHA_CHANNEL_INDEX = 3;

    /**
     * 卷积因子
     */
    public static final int CONVOLUTION_FACTOR = 5;

    /**
     * 像素差阈值，差值不超过此值的字节视为无差异。
     */
    public static final int MAX_NON_MATCH_COUNTS = 16;

    /**
     * Subfolder of the current report directory holding saved and loaded bitmaps.
     */
    private static final String BITMAP_ROOT_DIR = "Bitmap";

    /**
     * Suffixes that addImagePostfix inserts before the .png extension of the three comparison
     * images.
     */
    private static final String POSTFIX_EXPECTED = "_Expected";
    private static final String POSTFIX_ACTUAL = "_Actual";
    private static final String POSTFIX_COMPARED = "_Compared";

    private static File mTestRootDir;
    /**
     * Set by each getTestReportDir call and read by getBitmapRootDir.
     */
    private static File mReportDir;

    private static final String TAG = XulTestUtil.class.getSimpleName();

    /**
     * 判断两个图片是否相等。
     * 逐字节计算颜色通道的差值，差值不超过{@value #MAX_NON_MATCH_COUNTS}的视为无差异，
     * 再对每个颜色通道做中值卷积，仍有非0像素则判断不相等。
     *
     * @param expectedBitmap 期望图片资源
     * @param actualBitmap   实际图片资源
     * @return 包括比较结果以及比较结果图片的实例
     */
    public static BitmapCompareResult compareBitmap(Bitmap expectedBitmap, Bitmap actualBitmap) {
        // Stays true only if both bitmaps exist, their byte counts match and no channel keeps a
        // non-zero median. A missing bitmap or a size mismatch also leaves comparedBitmap null.
        boolean isEquals = true;
        Bitmap comparedBitmap = null;
        if (expectedBitmap == null || actualBitmap == null) {
            Log.w(TAG, "图片为空");
            isEquals = false;
        } else {
            ByteBuffer expBuffer = ByteBuffer.allocate(expectedBitmap.getByteCount());
            expectedBitmap.copyPixelsToBuffer(expBuffer);

            ByteBuffer actBuffer = ByteBuffer.allocate(actualBitmap.getByteCount());
            actualBitmap.copyPixelsToBuffer(actBuffer);

            byte[] expBytes = expBuffer.array();
            byte[] actBytes = actBuffer.array();

            if (expBytes.length != actBytes.length) {
                Log.i(TAG, "图片大小不一致");
                isEquals = false;
            } else {
                // A mutable ARGB_8888 copy of the actual bitmap serves as the canvas for the
                // difference image.
                comparedBitmap = actualBitmap.copy(Bitmap.Config.ARGB_8888, true);

                ByteBuffer comparedBuffer = ByteBuffer.allocate(comparedBitmap.getByteCount());
                comparedBitmap.copyPixelsToBuffer(comparedBuffer);

                // array() is the buffer's backing array, so writes to comparedBytes change
                // comparedBuffer, which is copied back into the bitmap at the end.
                byte[] comparedBytes = comparedBuffer.array();

                // 逐个字节比较
                for (int i = 0; i < actBytes.length; i++) {
                    // Byte 3 of each 4-byte pixel is treated as alpha, so both bitmaps are taken
                    // to hold 4 bytes per pixel. Alpha is set to 0xFF so the difference image is
                    // opaque.
                    if (i % BYTE_COUNT_PER_PIXEL != ALPHA_CHANNEL_INDEX) {
                        // Bytes are masked to 0..255 before subtracting: actual 200 and expected
                        // 190 give 10, which is zeroed since it is at most 16, while 200 and 150
                        // give 50, which is kept.
                        int diff = Math.abs((actBytes[i] & 0xFF) - (expBytes[i] & 0xFF));
                        comparedBytes[i] = (byte) diff;
                        // 尝试去除噪点
                        if (diff <= MAX_NON_MATCH_COUNTS) {
                            comparedBytes[i] = 0;
                        }
                    } else {
                        comparedBytes[i] = (byte) 0xFF;
                    }
                }

                // 使用卷积方式进行比较，得到比较图片
                int width = comparedBitmap.getWidth();
                int height = comparedBitmap.getHeight();
                // Filters byte offsets 0, 1 and 2, the non-alpha channels. A mismatch on one
                // channel marks the bitmaps unequal, but all three are still filtered, so the
                // saved image shows every channel.
                for (int alphaOffset = 0; alphaOffset < ALPHA_CHANNEL_INDEX; ++alphaOffset) {
                    int nonZeroCount = calcConvolution(comparedBytes, width, height, alphaOffset);
                    if (nonZeroCount > 0) {
                        Log.i(TAG, "图片不匹配，差异像素数为=" + nonZeroCount);
                        isEquals = false;
                    }
                }

                // 将比较结果写回比较图片
                ((Buffer) comparedBuffer).rewind();
                // copyPixelsToBuffer left the position at the end, so the rewind above resets it
                // before this copy reads. The cast binds that call to Buffer.rewind.
                comparedBitmap.copyPixelsFromBuffer(comparedBuffer);
            }
        }

        BitmapCompareResult compareResult = new BitmapCompareResult();
        compareResult.mIsEquals = isEquals;
        // Images are kept only on a mismatch, so a match leaves all three fields null and
        // saveBitmapCompareResult writes nothing.
        if (!isEquals) {

            Log.i(TAG, "图片不匹配，保存比较结果");

            compareResult.mExpectedBitmap = expectedBitmap;
            compareResult.mActualBitmap = actualBitmap;
            compareResult.mCompareResult = comparedBitmap;
        }

        return compareResult;
    }

    /**
     * 计算卷积。
     *
     * @param pixels       图片比较结果的像素数据
     * @param width        比较图片的宽度
     * @param height       比较图片的高度
     * @param alphaOffset  通道偏移量
     * @return 卷积结果，非0像素的个数（即差异像素）
     */
    private static int calcConvolution(final byte[] pixels, int width, int height, int alphaOffset) {
        // Holds one 5x5 window of 25 bytes; after sorting, the entry at index 12 becomes the
        // output.
        byte[] convolutionArray = new byte[CONVOLUTION_FACTOR * CONVOLUTION_FACTOR];
        int nonZeroCount = 0;

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // 首先遍历卷积区域，填充卷积数组
                for (int m = 0; m < CONVOLUTION_FACTOR; m++) { // 卷积区域x轴坐标
                    for (int n = 0; n < CONVOLUTION_FACTOR; n++) { // 卷积区域y轴坐标
                        // The window covers x from i-1 to i+3 and y from j-1 to j+3.
                        int x = i + m - 1; // 图片x轴坐标
                        int y = j + n - 1; // 图片y轴坐标

                        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
                            // 处理边界情况
                            convolutionArray[n * CONVOLUTION_FACTOR + m] = 0;
                        } else {
                            int byteIndex = (y * width + x) * BYTE_COUNT_PER_PIXEL + alphaOffset;
                            convolutionArray[n * CONVOLUTION_FACTOR + m] = pixels[byteIndex];
                        }
                    }
                }

                // 对卷积数组进行排序，然后取中间值作为卷积结果，再将该结果作为结果图像的像素字节值
                Arrays.sort(convolutionArray);
                // The sorted bytes compare as signed values, so differences above 127 sort below
                // zero. With only positive differences, the middle entry is non-zero only when at
                // least 13 of the 25 entries are, so isolated differing pixels vanish.
                int convolutionIndex = (j * width + i) * BYTE_COUNT_PER_PIXEL + alphaOffset;
                // The result overwrites the same array, so windows at later positions read values
                // already filtered at earlier ones.
                pixels[convolutionIndex] = convolutionArray[convolutionArray.length / 2];

                if (pixels[convolutionIndex] != 0) {
                    nonZeroCount++;
                }
            }
        }

        return nonZeroCount;
    }

    /**
     * 从Assets目录加载位图。
     *
     * @param context     应用程序内容
     * @param bitmapPath Assets相对目录
     * @return 加载得到的位图
     */
    public static Bitmap loadBitmapFromAssets(Context context, String bitmapPath) {
        // Returns null if the asset cannot be opened or read.
        Bitmap image = null;
        AssetManager assets = context.getResources().getAssets();
        try {
            InputStream is = assets.open(bitmapPath);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "加载图片失败", e);
        }

        return image;
    }

    /**
     * 保存位图到指定位置。
     *
     * @param bitmap   被保存的位图
     * @param fileName 保存到指定位置的文件名
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
        try {
            String bitmapDir = getBitmapRootDir();
            // An existing file of the same name is overwritten; open and write failures are
            // logged, not thrown.
            FileOutputStream outStream = new FileOutputStream(bitmapDir
                    + File.separator + fileName);
            if (outStream != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "保存文件失败，文件路径不正确", e);
        } catch (IOException e) {
            Log.e(TAG, "文件路径不正确", e);
        }
    }

    private static String getBitmapRootDir() {
        // Returns null while no report directory is set; otherwise creates the Bitmap subfolder on
        // first use and returns its path.
        String rootDir = null;
        if (mReportDir != null) {
            File bitmapDir = new File(mReportDir, BITMAP_ROOT_DIR);
            if (!bitmapDir.exists()) {
                bitmapDir.mkdirs();
            }

            rootDir = bitmapDir.getPath();
        }
        return rootDir;
    }

    /**
     * 从指定位置加载位图。
     *
     * @param fileName 被加载的位图文件名
     */
    public static Bitmap loadBitmap(Context context, String fileName) {
        String bitmapDir = getBitmapRootDir();

        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(bitmapDir
                + File.separator + fileName);
    }

    /**
     * 判断是否有SD卡插入。
     *
     * @return SD卡插入返回true，否则返回false
     */
    public static boolean isSDCardAvailable() {
        String sdCardState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount makes getTestRootDir use the cache
        // directory.
        return sdCardState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取测试根目录。
     *
     * @return 测试检验根目录路径
     */
    private static String getTestRootDir(Context context, String testRootDir) {
        String dirPath;
        // Uses the external storage root when mounted, else the app cache directory; the named
        // subdirectory is created if absent.
        if (isSDCardAvailable()) {
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            dirPath = context.getCacheDir().getPath();
        }

        File rootDir = new File(dirPath, testRootDir);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        return rootDir.getPath();
    }

    /**
     * 获取测试报告存放目录。
     *
     * @return 测试报告存放目录
     */
    public static String getTestReportDir(Context context, String testRootDir) {
        Date currentTime = new Date();
        // The pattern resolves to seconds, so each run gets its own directory; two calls in the
        // same second share one, since it is created only if absent.
        SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String currentTimeString = fdf.format(currentTime);
        mReportDir = new File(getTestRootDir(context, testRootDir), currentTimeString);
        if (!mReportDir.exists()) {
            mReportDir.mkdirs();
        }

        return mReportDir.getPath();
    }

    public static byte[] bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG encoding; bytes2Bimap decodes such bytes back and returns null for null or empty
        // input.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static Bitmap bytes2Bimap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static boolean deleteDir(File dir) {
        // Deletes children depth first and stops at the first failure, leaving the rest in place;
        // a plain file is deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static void saveBitmapCompareResult(Context context, BitmapCompareResult compareResult, String imageName) {
        // Each non-null image goes to the report's Bitmap folder with its suffix: home.jpg becomes
        // home_Expected.png, home_Actual.png and home_Compared.png.
        if (compareResult != null) {
            if (compareResult.mExpectedBitmap != null) {
                saveBitmap(context, compareResult.mExpectedBitmap,
                        XulTestUtil.addImagePostfix(imageName, POSTFIX_EXPECTED));
            }
            if (compareResult.mActualBitmap != null) {
                saveBitmap(context, compareResult.mActualBitmap,
                        XulTestUtil.addImagePostfix(imageName, POSTFIX_ACTUAL));
            }
            if (compareResult.mCompareResult != null) {
                saveBitmap(context, compareResult.mCompareResult,
                        XulTestUtil.addImagePostfix(imageName, POSTFIX_COMPARED));
            }
        }
    }

    private static String addImagePostfix(String imageName, String postFix) {
        // Only the text from the last dot on is dropped, so a.b.jpg becomes a.b plus the suffix
        // plus .png; a name without a dot is kept whole.
        int fileTypeIndex = imageName.lastIndexOf(".");
        StringBuilder builder = new StringBuilder();
        if (fileTypeIndex == -1) {
            builder.append(imageName);
        } else {
            builder.append(imageName.substring(0, fileTypeIndex));
        }
        builder.append(postFix).append(".png");
        return builder.toString();
    }
}
