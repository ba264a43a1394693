package com.alvavia.plugin.plugincommonlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpStatus;

/**
 * 이미지를 편리하게 다루기 위해서 singleton 패턴으로 만들어진 util 클래스입니다.<br />
 * 이미지를 다운로드하고, 축소, 복사, 저장, 인코딩, 디코딩하는 작업을 편리하게할 수 있습니다.
 **/
public class ImageUtil {
    private final static String LOG_TAG = "ImageUtil";
    private final static String THUMBNAILS_PATH_NAME = ".thumbnails";
    private static ImageUtil mImageUtil;
    
    /**
     * Lazily creates the one shared instance; synchronized so two first calls cannot create two.
     * Every image method below also locks this instance, so one slow call, a network download
     * included, holds up all the others.
     */
    public static synchronized ImageUtil getInstance() {
        if (null == mImageUtil) {
            mImageUtil = new ImageUtil();
        }
        
        return mImageUtil;
    }
    
    /**
     * Re-encodes the decoded file as JPEG at quality 100 before Base64. A missing or undecodable
     * file gives a null bitmap, and so null.
     */
    public synchronized String getBase64Image(String path) {
        return bitmapToBase64(getImage(path));
    }

    public synchronized Bitmap getImage(String path) {
        return getImage(path, 0, 0, false, 100);
    }
    
    public synchronized Bitmap getImage(String path, boolean rotation) {
        return getImage(path, 0, 0, rotation, 100);
    }
    
    public synchronized Bitmap getImage(String path, int reqWidth, int reqHeight) {
        return getImage(path, reqWidth, reqHeight, false, 100);
    }
    
    public synchronized Bitmap getImage(String path, int reqWidth, int reqHeight, boolean isRotation) {
        return getImage(path, reqWidth, reqHeight, isRotation, 100);
    }

    /**
     * Returns null when the file does not exist. With all defaults (0, 0, false, 100) the file is
     * decoded as is; any other combination takes the options path.
     */
    public synchronized Bitmap getImage(String path, int reqWidth, int reqHeight, boolean isRotation, int quality) {
        BitmapFactory.Options options = null;
        Bitmap bitmap = null;
        File file = new File(path);
        
        if (!file.exists()) {
            return null;
        }

        // options 에 값을 안넣고, rotation, quality 가 100이면, 기본 방식으로 디코딩 한다.
        if (0 == reqWidth && 0 == reqHeight && !isRotation && 100 == quality) {
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            options = new BitmapFactory.Options();

            // BitmapOptions 로 width, height 가 넘어왔으면, 가로 세로 길이를 확인해서 축소를 해야하는지 판단하여 sampling 계산을 한다.
            if (0 != reqWidth && 0 != reqHeight) {
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                
                // Both operands are int, so each ratio is the whole-number quotient: a 4000 x 3000
                // image asked at 1000 x 1000 gives 4 and 3.
                int widthRatio = (int) Math.ceil(options.outWidth / reqWidth);
                int heightRatio = (int) Math.ceil(options.outHeight / reqHeight);
                
                // 압축의 대상이 될때
                if (widthRatio > 1 || heightRatio > 1) {
                    // The larger ratio is used; in the example inSampleSize 4 decodes to about
                    // 1000 x 750.
                    if (widthRatio > heightRatio) {
                        options.inSampleSize = widthRatio;
                    } else {
                        options.inSampleSize = heightRatio;
                    }
                    
                    options.inPurgeable = true;
                    options.inDither = true;
                }
            }
            
            // Must be reset before the real decode, otherwise decodeFile again returns only bounds
            // and no bitmap.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            if (0 < quality && 100 > quality) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            }

            // 회전하는 옵션이 있을 때 회전 계산 방식
            if (isRotation) {
                int rotationAngle = 0;

                // Only files named jpg or jpeg are read for EXIF; any other name, or a failed EXIF
                // read, rotates by 0.
                if (file.getName().toLowerCase().endsWith("jpg") || file.getName().toLowerCase().endsWith("jpeg")) {
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        rotationAngle = getRotationAngle(orientation);
                    } catch (IOException e) {
                    }
                }

                Matrix matrix = new Matrix();
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2,
                        (float) bitmap.getHeight() / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight,
                        matrix, true);
            }
        }

        return bitmap;
    }
    
    public synchronized Bitmap getImage(String url, String path) {
        return getImage(url, path, 0, 0, false, 10);
    }
    
    /**
     * Always returns the thumbnail, never the full image. With force false, a present original
     * means no network: a cached thumbnail is returned, or one is built from the original.
     */
    public synchronized Bitmap getImage(String url, String path, int reqWidth, int reqHeight, boolean force, int timeOut) {
        // force true 이면, 항상 서버에서 내려받는다.
        // force false 이면, 썸네일과 원본이 이미 있는지 먼저 확인하고, 빠진 것이 있을 때만 서버에서 내려받는다.
        Bitmap bitmap = null;
        
        // force - false
        if (!force) {
            bitmap = getThumbnail(path);
            // 썸네일이 있음
            if (null != bitmap) {
                // 원본이 있으면 끝
                if (new File(path).exists()) {
                    return bitmap;
                }
            // 썸네일이 없음
            } else {
                // 썸네일은 없지만 원본은 있음
                if (new File(path).exists()) {
                    bitmap = saveThumbnail(path, reqWidth, reqHeight);
                    return bitmap;
                }
            }
        }

        // Also reached when force is false and the thumbnail exists but the original is missing.
        int responseCode = FileUtil.getInstance().downloadFile(url, path, force, timeOut);

        //적합한 response code 를 받았을 시, 다운로드를 성공한 것으로 간주.
        if (HttpStatus.SC_OK == responseCode || HttpStatus.SC_NOT_MODIFIED == responseCode) {
            bitmap = saveThumbnail(path, reqWidth, reqHeight);
        }

        return bitmap;
    }

    /**
     * Same decision flow as getImage(url, path, ...), but returns 0 when no download was needed,
     * else the response code; the thumbnail is written, not returned.
     */
    public synchronized int downloadImage(String url, String path, int reqWidth, int reqHeight, boolean force, int timeOut) {
        // force true 이면, 항상 서버에서 내려받는다.
        // force false 이면, 썸네일과 원본이 이미 있는지 먼저 확인하고, 빠진 것이 있을 때만 서버에서 내려받는다.
        
        // force - false
        if (!force) {
            File originFile = new File(path);
            // The image's parent directory must exist; otherwise getThumbnailsPath returns null
            // and new File(null) throws NullPointerException.
            File thumbImageDir = new File(getThumbnailsPath(originFile.getParent()));
            File thumbImageFile = new File(thumbImageDir.getPath() + "/" + originFile.getName());

            // 썸네일이 있음
            if (thumbImageFile.exists()) {
                // 원본이 있으면 끝
                if (new File(path).exists()) {
                    return 0;
                }
            // 썸네일이 없음
            } else {
                // 썸네일은 없지만 원본은 있음
                if (new File(path).exists()) {
                    saveThumbnail(path, reqWidth, reqHeight);
                    return 0;
                }
            }
        }

        int responseCode = FileUtil.getInstance().downloadFile(url, path, force, timeOut);

        //적합한 response code 를 받았을 시, 다운로드를 성공한 것으로 간주.
        if (HttpStatus.SC_OK == responseCode || HttpStatus.SC_NOT_MODIFIED == responseCode) {
            saveThumbnail(path, reqWidth, reqHeight);
        }

        return responseCode;
    }
    
    // 썸네일을 저장할 폴더 구하기
    public String getThumbnailsPath(String path) {
        File thumbnailsDir = new File(path);
        
        if (thumbnailsDir.isDirectory()) {
            thumbnailsDir = new File(thumbnailsDir.getPath() + "/" + THUMBNAILS_PATH_NAME);
        } else if (thumbnailsDir.isFile()) {
            thumbnailsDir = new File(thumbnailsDir.getParent() + "/" + THUMBNAILS_PATH_NAME);
        } else {
            return null;
        }
        
        return thumbnailsDir.getPath();
    }
    
    // 썸네일 폴더가 존재하느냐?
    public String getExistsThumbnailsPath(String path) {
        File originFile = new File(path);
        File thumbImageDir = new File(getThumbnailsPath(originFile.getParent()));
        
        if (!thumbImageDir.exists()) {
            return null;
        }
        
        return thumbImageDir.getPath();
    }
    
    // 썸네일이 존재하느냐?
    public boolean existsThumbnail(String path) {
        File originFile = new File(path);
        File thumbImageDir = new File(getThumbnailsPath(originFile.getParent()));
        File thumbImageFile = new File(thumbImageDir.getPath() + "/" + originFile.getName());
        
        return thumbImageFile.exists();
    }
    
    /**
     * Reads only the cache and never creates a thumbnail; null when none exists.
     */
    public synchronized Bitmap getThumbnail(String path) {
        Bitmap bitmap = null;
        
        File originFile = new File(path);
        File thumbImageDir = new File(getThumbnailsPath(originFile.getParent()));
        File thumbImageFile = new File(thumbImageDir.getPath() + "/" + originFile.getName());
        
        if (false == thumbImageFile.exists()) {
            return bitmap;
        } else {
            bitmap = BitmapFactory.decodeFile(thumbImageFile.getPath());
        }
        
        return bitmap;
    }
    
    public synchronized String getBase64Thumbnail(String path) {
        return bitmapToBase64(getThumbnail(path));
    }
    
    /**
     * 썸네일을 .thumbnail 부모경로 + .thumbnail 경로에 저장하는 method<br/>
     * @param thumbBitmap 이미 다른 비트맵으로 인해 만들어진 Bitmap 에 대한 썸네일을 만들어서 저장하는 경우, 그 bitmap.<br/>
     * @return 생성된 썸네일의 Bitmap <br/>
     * original image 의 Exif 에서 orientation 값을 구해서 썸네일에도 적용하여 저장<br/>
     * thumbBitmap 을 넘겨주는 경우, exif 에는 orientation 의 값만 copy해서 썸네일에 저장
     **/
    public synchronized Bitmap saveThumbnail(Bitmap thumbBitmap, String path, int reqWidth, int reqHeight, boolean isRotate) {
        String thumbImagePath = null;
        String orientationExif = null;
        
        try {
            File originFile = new File(path);
            thumbImagePath = getThumbnailsPath(originFile.getParent()) + "/" + originFile.getName();
            
            ExifInterface originExif = new ExifInterface(path);
            orientationExif = originExif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // saveImage does not scale by its size arguments, so thumbBitmap is written at its own
        // size. A failed EXIF read leaves orientation null, which means no rotation.
        return saveImage(thumbBitmap, thumbImagePath, 300, 300, orientationExif, isRotate);
    }
    
    /**
     * 썸네일을 .thumbnail 부모경로 + .thumbnail 경로에 저장하는 method<br/>
     * @return 생성된 썸네일의 Bitmap <br/>
     * original image 의 Exif 에서 orientation 값을 구해서 썸네일에도 적용하여 저장
     **/
    public synchronized Bitmap saveThumbnail(String path, int reqWidth, int reqHeight) {
        // Decodes the original at reqWidth x reqHeight and writes it into the .thumbnails folder
        // with the EXIF rotation baked into the pixels; null if the original cannot be decoded.
        File originFile = new File(path);

        String thumbImagePath = getThumbnailsPath(originFile.getParent()) + "/" + originFile.getName();
        return copyImage(path, thumbImagePath, reqWidth, reqHeight, true);
    }

    /**
     * 이미지를 카피해서 저장한다, 원본은 유지하고, 카피한 결과물을 반환한다.
     * @return 복사한 비트맵을 반환한다.
     */
    public synchronized Bitmap copyImage(String copyFileInputPath, String outputFilePath, int reqWidth, int reqHeight) {
        return copyImage(copyFileInputPath, outputFilePath, reqWidth, reqHeight, false);
    }
    
    /**
     * 이미지를 카피해서 저장한다, 원본은 유지하고, 카피한 결과물을 반환한다.
     * @param isRotate true 일 때,  이미지에 회전 적용, EXIF 정보를 읽어서 이미지를 회전 시켜서 저장한다.
     * @return 복사한 비트맵을 반환한다.
     */
    public synchronized Bitmap copyImage(String copyFileInputPath, String outputFilePath, int reqWidth, int reqHeight, boolean isRotate) {
        Bitmap resultBitmap = null;
        try {
            // Decoded without rotation; any rotation is applied once, in saveImage, from the
            // source EXIF.
            resultBitmap = getImage(copyFileInputPath, reqWidth, reqHeight);
            if (null == resultBitmap) {
                
                return resultBitmap;
            }

            ExifInterface originExif = new ExifInterface(copyFileInputPath);
            String orientationExif = originExif.getAttribute(ExifInterface.TAG_ORIENTATION);
            resultBitmap = saveImage(resultBitmap, outputFilePath, reqWidth, reqHeight, orientationExif, isRotate);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultBitmap;
    }
    
    /**
     *            EXIF 정보를 읽어서 이미지를 회전 시켜서 저장한다.
     * @param path 저장할 이미지의 path
     * @param reqWidth 이미지의 넓이 크기
     * @param reqHeight 이미지의 높이 크기
     * @param orientationExif 이미지의 EXIF orientation 정보
     * @param isRotate  true 일 때,  이미지에 회전 적용
     * @return 저장한 비트맵을 반환한다.
     */
    public synchronized Bitmap saveImage(Bitmap thumbBitmap, String path, int reqWidth, int reqHeight, String orientationExif, boolean isRotate) {
        // Returns null only for a null bitmap; write errors are logged and the bitmap is still
        // returned.
        if(thumbBitmap == null){
            return null;
        }
        FileOutputStream fos = null;

        try {
            File file = new File(path);
            File folder = new File(file.getParent());

            // Parent folders are created on demand, so the .thumbnails folder needs no separate
            // setup.
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }

            // Any existing file is replaced. Output is always JPEG at quality 85, whatever the
            // file extension.
            file.delete();
            file.createNewFile();
            fos = new FileOutputStream(file);

            // 전체 이미지에 회전 적용  사용 및 미사용을 구분
            if ( isRotate ) {
                // 원본 이미지 위치 및 방향
                int rotationAngle = getRotationAngle(orientationExif);

                // 원본 이미지에 회전값을 적용한 이미지 생성
                Matrix matrix = new Matrix();
                // Rotation goes into the pixels, so the orientation tag is not copied; with the
                // tag as well, viewers would rotate the image a second time.
                matrix.setRotate(rotationAngle, (float) thumbBitmap.getWidth() / 2,
                        (float) thumbBitmap.getHeight() / 2);
                thumbBitmap = Bitmap.createBitmap(thumbBitmap, 0, 0, thumbBitmap.getWidth(),
                        thumbBitmap.getHeight(), matrix, true);
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            } else {
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                // Without rotation the pixels keep their stored orientation, so the source's tag
                // is written into the new file for viewers to apply.
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientationExif);
                exif.saveAttributes();
            }
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return thumbBitmap;
    }

    /**
     * Base64 로 인코딩 된 String 을 디코딩해서 Bitmap 으로 반환한다.
     * @param base64Str 디코딩 할 base64String
     * @return base64Str 을 decoding 한 Bitmap. 
     */
    public synchronized Bitmap base64ToBitmap(String base64Str) {
        // decodeByteArray gives null when the bytes are not a decodable image.
        byte[] decodedBytes = Base64.decode(base64Str, Base64.NO_WRAP);
        
        return byteArrayToBitmap(decodedBytes);
    }
    
    /**
     * Bitmap 을 Base64 로 인코딩 시켜서 String 으로 반환한다.
     * @param bitmap Base64로 인코딩 할 bitmap
     * @return bitmap 을 Base64 로 인코딩한 String, bitmap 이 null 이면 null.
     */
    public synchronized String bitmapToBase64(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        // NO_WRAP keeps the result on one line, without the line breaks Base64 would otherwise
        // insert.
        return Base64.encodeToString(bitmapToByteArray(bitmap), Base64.NO_WRAP);
                
    }

    /**
     * Bitmap을 ByteArrayOutputStream을 거쳐 byte[]로 변경한다.
     * @param bitmap byte 배열로 변환 시키고자 하는 bitmap
     * @return byte[] 해당 Bitmap의 byte[].
     */
    public synchronized byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Always JPEG at quality 100: any alpha channel is lost and the bytes differ from the
        // source file. bitmap must not be null.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArray;
    }

    /**
     * byte[] 를 디코딩해서 Bitmap 으로 반환한다.
     * @param byteArray Bitmap 으로 변환 시키고자 하는 byte 배열
     * @return 디코딩 한 Bitmap.
     */
    public synchronized Bitmap byteArrayToBitmap(byte[] byteArray) {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
    
    /**
     * Bitmap 크기 리사이징
     * @param bitmap 사이즈를 조절할 비트맵을 받아울 변수 
     * @param requestSize 조절할 크기를 넣을 변수. 긴 길이 변을 기준으로 크기를 조절한다.
     * @return requestSize 길이 만큼 리사이징 된 비트맵을 반환한다.
     */
    public synchronized Bitmap resizeBitmap(Bitmap bitmap, int requestSize) {
        // The longer side is scaled down to requestSize with the aspect kept; images already
        // within requestSize keep their size and are never enlarged. 4000 x 3000 with 1000 gives
        // 1000 x 750. A square image takes the height branch.
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int rawBitmapWidth = 0;
        int rawBitmapHeight = 0;

        if (bitmapWidth > bitmapHeight) {
            if (requestSize < bitmapWidth) {
                rawBitmapWidth = requestSize;
                rawBitmapHeight = (int) ((float) bitmapHeight * ((float) requestSize / (float) bitmapWidth));
            } else {
                rawBitmapWidth = bitmapWidth;
                rawBitmapHeight = bitmapHeight;
            }
        } else {
            if (requestSize < bitmapHeight) {
                rawBitmapWidth = (int) ((float) bitmapWidth * ((float) requestSize / (float) bitmapHeight));
                rawBitmapHeight = requestSize;
            } else {
                rawBitmapWidth = bitmapWidth;
                rawBitmapHeight = bitmapHeight;
            }
        }

        return Bitmap.createScaledBitmap(bitmap, rawBitmapWidth, rawBitmapHeight, true);
    }

    /**
     * bmp용 byte 함수
     * 예외도중 에러가 발생하면 null이 반환 됨
     * @param byteArray 변환시키고자 하는 이미지의 byte 배열
     * @param dpi 변환할 가로 길이
     * @param ratioSize 변환할 세로 길이
     * @return 변환 실패시 null을 반환함
     */
    public synchronized byte[] convertMonochromeBitmap(byte[] byteArray, int dpi, int ratioSize) throws IOException {
        // byteArray must decode to an image; a null bitmap cannot be scaled.
        return convertMonochromeBitmap(byteArrayToBitmap(byteArray), dpi, ratioSize);
    }

    /**
     * 배열로 변환을 해서 byte [] 로 교환시킨다
     *  비율 조절은 아직 적용하지 않았으며, 비율조절 필요시 해당 함수는 쓰지 말아 주세요.
     *  bmp 전용 byte 함수 ( 1bit 흑백 )
     *  예외도중 에러가 발생하면 null이 반환 됨.
     * @param srcBitmap 변환시키고자 하는 비트맵
     * @param dpi 변환할 가로 길이
     * @param ratioSize 변환할 세로 길이
     * @return 변환 실패시 null을 반환함
     */
    public synchronized byte[] convertMonochromeBitmap(Bitmap srcBitmap, int dpi, int ratioSize) throws IOException {

        // Stretched to exactly dpi x ratioSize; the aspect ratio is not kept.
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(srcBitmap, dpi, ratioSize, true);
        Bitmap monochromeBitmap = resizeBitmap.copy(Bitmap.Config.RGB_565, true);

        // Each BMP row is padded to a multiple of 4 bytes (32 pixels): dpi 384 gives 48 bytes, dpi
        // 100 gives 16 bytes (128 bits, 28 of them padding).
        int numberOfDataForEachRaster = ((dpi + 31) / 32) * 4;
        // size counts bits, one per pixel including padding; rawByteArray holds them packed 8 per
        // byte.
        int size = numberOfDataForEachRaster * 8 * ratioSize;

        byte[] monochromeBitmapBit = new byte[size];
        byte[] rawByteArray = new byte[size / 8];

        int index = 0;
        int width = 0;
        int height = 0;
        try {
            for (height = 0; height < ratioSize; height++) {
                for (width = 0; width < dpi; width++) {
                    int pixel = monochromeBitmap.getPixel(width, height);
                    // Luma with the common 0.299/0.587/0.114 weights; below 128 becomes bit 0,
                    // anything else 1.
                    double gray = 0.299 * (double) (Color.red(pixel))
                            + 0.587 * (double) (Color.green(pixel))
                            + 0.114 * (double) (Color.blue(pixel));

                    if ((int) gray < 128) {
                        monochromeBitmapBit[index] = 0;
                    } else {
                        monochromeBitmapBit[index] = 1;
                    }
                    index++;
                }
                // Padding bits are set to 1, the same value as light pixels.
                if (width < numberOfDataForEachRaster * 8) {
                    for (; width < numberOfDataForEachRaster * 8; width++) {
                        monochromeBitmapBit[index] = 1;
                        index++;
                    }
                }
            }
        } catch(Exception e) {
            LogUtil.e(LOG_TAG, e.toString());
        }

        byte temp = 0;
        int rawIndex = 0;
        for (int i = 0 ; i < size; i += 8) {
            temp = monochromeBitmapBit[i];

            for (int j = 1 ; j < 8 ; j++) {
                // Packs 8 bits per byte with the leftmost pixel in the highest bit, the order
                // 1-bit BMP rows use.
                temp = (byte) (temp << 1 | monochromeBitmapBit[i + j]);
            }

            rawByteArray[rawIndex] = temp;
            rawIndex++;
        }

        byte[] headerId = {0x42, 0x4D};
        // Two 4-byte color-table entries, one per bit value; the palette count 2 written below
        // must match.
        byte[] dataArea = {0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

        int fileSize = headerId.length + intToWord(0).length + intToWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length
                + intToWord(0).length + intToWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length
                + intToDWord(0).length + intToDWord(0).length + dataArea.length + (ratioSize) * ((dpi + 31) / 32) * 4;

        int dataOffSet = headerId.length + intToWord(0).length + intToWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length
                + intToWord(0).length + intToWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length
                + intToDWord(0).length + intToDWord(0).length + dataArea.length;

        // 4+4+4+2+2+4*6 = 40 bytes, the info header block that begins with this size field.
        int headerSize =  intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToWord(0).length + intToWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length + intToDWord(0).length;

        byte[] convertedData = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(headerId);
            bos.write(intToDWord(fileSize));
            bos.write(intToWord(0));
            bos.write(intToWord(0));
            bos.write(intToDWord(dataOffSet));
            bos.write(intToDWord(headerSize)); //header size
            bos.write(intToDWord(dpi)); //img dpi
            bos.write(intToDWord(ratioSize)); //img ratioSize
            bos.write(intToWord(1)); //plane : 1
            bos.write(intToWord(1)); //bit per pixel
            bos.write(intToDWord(0)); //compression type <- no compression
            bos.write(intToDWord(0)); //rawdata size
            bos.write(intToDWord(0));
            bos.write(intToDWord(0));
            bos.write(intToDWord(2)); //number of pallate
            bos.write(intToDWord(2)); //number of important index cnt
            bos.write(dataArea);

            // bmp 는 아래 행부터 기록한다
            for (int row = ratioSize; row > 0; row--) {
                int rowStart = (row - 1) * numberOfDataForEachRaster;
                for (int i = rowStart; i < rowStart + numberOfDataForEachRaster; i++) {
                    bos.write(rawByteArray[i] & 0xFF);
                }
            }
            convertedData = bos.toByteArray();
        } catch (IOException e) {
            // On a write error convertedData stays null and null is returned.
        } finally {
            try {
                bos.flush();
                bos.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return convertedData;
    }

    /**
     * Little-endian 2 bytes, as BMP stores numbers: 384 gives {0x80, 0x01}. Bits above 16 are
     * dropped.
     */
    private synchronized byte[] intToWord(int value) {
        byte[] word = new byte[2];
        word[0] = (byte) (value & 0xff);
        word[1] = (byte) ((value >> 8) & 0xff);

        return word;
    }

    /**
     * Little-endian 4 bytes: 384 gives {0x80, 0x01, 0x00, 0x00}.
     */
    private synchronized byte[] intToDWord(int value) {
        byte[] dWord = new byte[4];
        dWord[0] = (byte) (value & 0xff);
        dWord[1] = (byte) ((value >> 8) & 0xff);
        dWord[2] = (byte) ((value >> 16) & 0xff);
        dWord[3] = (byte) ((value >> 24) & 0xff);
        return dWord;
    }

    private synchronized int getRotationAngle(String orientationExif) {
        int rotationAngle = 0;

        // A null tag means 0 degrees. The tag must be numeric: parseInt otherwise throws
        // NumberFormatException, which the IOException handlers of callers do not catch. Only the
        // three pure rotations map to an angle; mirrored or unknown values give 0.
        int orientation = orientationExif != null ? Integer.parseInt(orientationExif)
                : ExifInterface.ORIENTATION_NORMAL;

        // 감지된 orientation 값을 이미지를 회전시키는데 필요한 각도로 변환합니다
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
        }

        return rotationAngle;
    }
}
