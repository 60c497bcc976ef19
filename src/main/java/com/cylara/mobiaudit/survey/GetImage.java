/*
 * Turns an image or video chosen by the user in a survey screen into a stored survey attachment
 * and reports the outcome to the survey's script layer. startImageCapture or startVideoCapture
 * first records the callback format strings, question id and thumbnail size, then starts a chooser
 * or camera activity. The activity result comes back through onImageActivityResult or
 * onVideoActivityResult, which resolve a local file path on a background task and then process it.
 * Images go through processImage, which writes a recompressed copy, a rotated thumbnail and an
 * EXIF JSON file; videos are copied raw with a metadata file. Each attachment is then registered
 * in AttachmentStore, and success or failure is posted back on the UI thread through
 * runJavascript.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.util.FileUtil;
import com.cylara.mobiaudit.util.intent.IntentHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds per-request state (callbacks, question id, thumbnail size, output URI) between starting a
 * picker and receiving its result, so one instance serves one pending request at a time.
 */
public class GetImage {
    private static final String TAG = GetImage.class.getName();
    /**
     * Public and replaceable through setActivity, so a recreated activity can be attached again;
     * every UI call, content query and broadcast goes through it.
     */
    public SurveyActivity activity;
    /**
     * Thumbnail target size in pixels, 640x480 by default; startImageCapture overwrites it and
     * startVideoCapture sets both to 0.
     */
    int thumbWidth = 640;
    int thumbHeight = 480;
    /**
     * Format strings for the script callbacks: the win string is formatted with the attachment id
     * and "image" or "video", and the fail string with a message.
     */
    String imageCallBackFail, imageCallBackWin;
    /**
     * Stored as the question id of every attachment created until the next start call.
     */
    String imageQuestionId;
    /**
     * File URI the camera is told to write to; copyUriToFile also replaces it with the copy it
     * makes, and it is not kept by saveState, so after a restore the handlers rebuild it from
     * lastImageFilename.
     */
    private Uri imageUri;
    /**
     * Static, so the last generated camera file name stays shared across instances;
     * createMediaFile sets it, and it is the fallback when no URI comes back with the result.
     */
    private static String lastImageFilename;
    /**
     * Names have one-second resolution and use the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Checks every attachment name that buildAttachmentName produces before it is used.
     */
    private final FilenameValidator attachmentNames;
    /**
     * When false, launchImagePicker skips the chooser and starts the camera intent alone.
     */
    private boolean galleryAllowed = true;

    public GetImage(SurveyActivity activity, FilenameValidator attachmentNames) {
        this.activity = activity;
        this.attachmentNames = attachmentNames;
    }

    public static Uri createImageUri(int mediaType) {
        return Uri.fromFile(createMediaFile(mediaType));
    }

    /**
     * Copies the content behind a URI into a new .jpg file from createImageUri(1) and returns that
     * file's path, or null when the URI has no authority or the copy fails.
     */
    private String copyUriToFile(Uri uri) {
        // Handle content:// URIs
        if (uri.getAuthority() != null) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = activity.getContentResolver().openInputStream(uri);
                // Reassigns imageUri to the copy, so later scanMediaFile(imageUri) calls broadcast
                // the new file.
                imageUri = createImageUri(1);
                String pathname = imageUri.getPath();
                fos = new FileOutputStream(pathname);
                // IOUtils.copy streams the whole input; the explicit flush and close come before
                // the return, and the finally block closes both streams again on every path.
                IOUtils.copy(is, fos);
                fos.flush();
                fos.close();
                return pathname;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return null;
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            } finally {
                // Close failures are only logged, so a path already returned is not lost.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // URIs with no authority are not copied; the caller then has no path and reports that
            // no image was selected.
            return null;
        }
    }

    /**
     * Builds one chooser whose main entry is a GET_CONTENT request for openable images, with
     * camera capture and the gallery pick action added as extra entries.
     */
    private void launchImagePicker() {
        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getImageIntent.setType("image/*");
        // On Jelly Bean and later, multiple selection is allowed; such results arrive as ClipData
        // and are routed to processClipData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        List<Intent> intents = new ArrayList<>();
        Intent camera = null;
        // A camera entry is only offered when the camera helper reports one, and its output file
        // is created first so the result can be found even if the camera returns no Intent.
        if (activity.cameraHelper.isCameraAvailable()) {
            camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageUri = createImageUri(1);
            IntentHelper.putOutputUri(camera, imageUri);
            IntentHelper.addResolvedIntents(intents, camera);
        }
        // The gallery pick intent also allows multiple items, matching the GET_CONTENT request.
        Intent pick = new Intent();
        pick.setType("image/*");
        pick.setAction(Intent.ACTION_PICK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        IntentHelper.addResolvedIntents(intents, pick);

        // The chooser title is looked up through LocalizationManager with this key string.
        Intent chooser = Intent.createChooser(getImageIntent, localize("R.string.title_getimage_select_source"));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        // With the gallery disallowed and no camera, nothing is started and no callback fires for
        // this request.
        if (galleryAllowed) {
            activity.startActivityForResult(chooser, SurveyActivity.REQUEST_IMAGE);
        } else if (camera != null) {
            activity.startActivityForResult(camera, SurveyActivity.REQUEST_IMAGE);
        }
    }

    /**
     * Copies a fixed set of EXIF tags from src to dst; tags missing from src are left unset, and
     * saveAttributes rewrites dst, so dst must already exist as a JPEG.
     */
    public static void copyExifTags(String src, String dst) throws IOException {
        ExifInterface exifSource = new ExifInterface(src);
        // Includes Orientation, so a recompressed full image that was not rotated still records
        // how it should be displayed.
        final String[] tags = {"ApertureValue", "DateTime", "ExposureTime", "Flash", "FocalLength",
                "GPSAltitude", "GPSAltitudeRef", "GPSDateStamp",
                "GPSLatitude", "GPSLatitudeRef", "GPSLongitude",
                "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp",
                "ImageLength", "ImageWidth", "ISOSpeedRatings",
                "Make", "Model", "Orientation", "WhiteBalance"};

        ExifInterface exifDestination = new ExifInterface(dst);
        for (int i = 0; i < tags.length; i++) {
            String attribute = exifSource.getAttribute(tags[i]);
            if (attribute != null) {
                exifDestination.setAttribute(tags[i], attribute);
            }
        }
        exifDestination.saveAttributes();
    }

    /**
     * Writes a JPEG copy of filePath to targetFilePath, resolved against external storage, and
     * returns false only when the bounds pass cannot read a width. Small, well-compressed images
     * are copied unchanged; others are scaled to at most maxBytes pixels.
     */
    private boolean compressImage(String filePath, String targetFilePath, int maxBytes, int quality) throws IOException {
        BitmapFactory.Options options;
        try {
            // Decode image size
            options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; an
            // unreadable file leaves outWidth below 1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            if (options.outWidth < 1) {
                return false;
            }
            int width = options.outWidth;
            int height = options.outHeight;
            File f = new File(filePath);

            // Megabytes per megapixel, e.g. a 1,600x1,200 image (1.92 MP) in 200,000 bytes gives
            // 0.2 / 1.92 = 0.104.
            double mbPerMpixel = (double) f.length() / 1000000 / ((double) (width * height) / 1000000);
            // maxBytes is compared with the pixel count width*height, not the file size.
            boolean smallEnough = width * height <= maxBytes;
            // Example: the 1.92 MP, 0.104 MB/MP image passes both tests and is copied byte for
            // byte; a 2 MP file of 1.5 MB has 0.75 MB/MP and is re-encoded at its own size.
            if (smallEnough && mbPerMpixel <= 0.12) {
                FileUtils.copyFile(f, new File(Environment.getExternalStorageDirectory(), targetFilePath));
                return true;
            }

            // Target size with the same aspect ratio and at most maxBytes pixels; small images keep their size
            double ratio = (double) width / (double) height;
            // Solves width*height = maxBytes at the same ratio: 4000x3000 with maxBytes 4,000,000
            // gives ratio 1.333, height sqrt(3,000,000) = 1732.05 and width 2309.4, so the output
            // is 2309x1732 after truncation.
            double newHeight = Math.sqrt(maxBytes / ratio);
            double newWidth = ratio * newHeight;

            // An image already within the pixel limit that failed only the density test keeps its
            // dimensions and is just recompressed.
            if (smallEnough) {
                newWidth = width;
                newHeight = height;
            }

            // Decode with inSampleSize
            options.inSampleSize = AttachmentStore.calculateInSampleSize(options, (int) newWidth, (int) newHeight);
            // The sample size from AttachmentStore shrinks the decode by an integer factor first,
            // and createScaledBitmap then brings it to the exact target size.
            options.inJustDecodeBounds = false;
            Bitmap bmSrc = BitmapFactory.decodeFile(filePath, options);
            Bitmap bmDst = Bitmap.createScaledBitmap(bmSrc, (int) newWidth, (int) newHeight, true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The JPEG is encoded to memory first and written in one go, so the target file is
            // only opened after encoding succeeds.
            bmDst.compress(Bitmap.CompressFormat.JPEG, quality, bo);
            try (FileOutputStream fo = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), targetFilePath))) {
                bo.writeTo(fo);
                bo.flush();
                bo.close();
                fo.flush();
            }
            return true;
        } catch (Exception e) {
            // Exceptions propagate unchanged to processImage's caller.
            throw e;
        }
    }

    /**
     * Writes the thumbnail: decodes filePath subsampled toward targetWidth x targetHeight, rotates
     * the pixels by the EXIF orientation, and writes a JPEG to targetFilePath under external
     * storage; returns false only when the bounds decode fails.
     */
    private boolean compressAndRotate(String filePath, String targetFilePath, int targetWidth, int targetHeight, int quality, int orientation) throws IOException {
        Bitmap bitmap;
        BitmapFactory.Options options;
        try {
            // Decode image size
            options = new BitmapFactory.Options();
            // Same bounds-only probe as compressImage; the decode is only subsampled, not scaled,
            // so the thumbnail size is whatever the sample size yields.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            if (options.outWidth < 1) {
                return false;
            }

            // Decode with inSampleSize
            options.inSampleSize = AttachmentStore.calculateInSampleSize(options, targetWidth, targetHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
            // Orientation values other than the three rotations, such as flips or 0, leave rotate
            // at 0 and the pixels as decoded.
            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // The rotated bitmap replaces the decoded one, so the thumbnail is upright while
                // the full image keeps its original pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bo);
            try (FileOutputStream fo = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), targetFilePath))) {
                bo.writeTo(fo);
                bo.flush();
                bo.close();
                fo.flush();
            }
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns a new file in Pictures/MobiAudit, or null when that directory can't be created or
     * mediaType is neither 1 nor 123; as a side effect it records the path in lastImageFilename.
     */
    public static File createMediaFile(int mediaType) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MobiAudit");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // An existing directory is reused; mkdirs only runs when it is missing.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name: 1 is an image, 123 a video
        File mediaFile;
        if (mediaType == 1) {
            // Name is "IMG", the yyyyMMdd_HHmmss timestamp and ".jpg"; the static field is set
            // before the File so the result handlers can find it later.
            lastImageFilename = mediaStorageDir.getPath() + File.separator +
                    "IMG" + dateFormat.format(new Date()) + ".jpg";
            mediaFile = new File(lastImageFilename);
        } else if (mediaType == 123) {
            // Videos use the "VID" prefix and ".mp4" with the same timestamp.
            lastImageFilename = mediaStorageDir.getPath() + File.separator +
                    "VID" + dateFormat.format(new Date()) + ".mp4";
            mediaFile = new File(lastImageFilename);
        } else {
            // Any other media type gives null and leaves lastImageFilename unchanged.
            return null;
        }

        return mediaFile;
    }

    /**
     * Resolves the single picked or captured image to a file path and passes it to processImage,
     * returning the new attachment id or null after reporting a failure.
     */
    private String handleImageIntent(Intent data) {
        String path = null;
        // A camera that wrote to the output URI may return no Intent, so the file is taken from
        // imageUri or rebuilt from lastImageFilename.
        if (data == null) {
            if (imageUri == null) {
                imageUri = Uri.fromFile(new File(lastImageFilename));
            }
            path = imageUri.getPath();
            scanMediaFile(imageUri);
        } else {
            // A returned URI is first looked up in the MediaStore data column to get a direct file
            // path.
            Uri uri = data.getData();
            if (uri != null) {
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                // No cursor means the provider can't be queried, so the URI's own path is used.
                if (cursor == null) {
                    path = uri.getPath();
                } else {
                    // An empty cursor or null column leaves path null, which triggers the copy
                    // below.
                    path = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                }
                if (path == null) {
                    // Content the provider can't map to a file is copied locally; this also points
                    // imageUri at the copy.
                    path = copyUriToFile(uri);
                }
                if (path != null) {
                    scanMediaFile(imageUri);
                }
            } else {
                // An Intent without data is treated like a camera result that only wrote to the
                // output file.
                if (imageUri == null && lastImageFilename != null) {
                    imageUri = Uri.fromFile(new File(lastImageFilename));
                }
                if (imageUri != null) {
                    path = imageUri.getPath();
                    scanMediaFile(imageUri);
                }
            }
        }
        // Any exception from processing, including attachment name validation, is logged and
        // reported through the fail callback rather than thrown.
        if (path != null) {
            try {
                return processImage(path);
            } catch (Exception e) {
                e.printStackTrace();
                showMessage("something strange happened");
            }
        } else {
            showMessage("no image selected");
        }

        return null;
    }

    /**
     * Asks the media scanner to index the file so it shows in the gallery; it does nothing if no
     * activity is attached.
     */
    private void scanMediaFile(Uri uri) {
        if (activity == null) {
            return;
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * Handle when multiple images were picked (API >= 16)
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void processClipData(final Intent data) {
        // Returns early unless there is an activity and at least one clip item;
        // onImageActivityResult has already checked the item count.
        if (activity == null || data == null || data.getClipData() == null || data.getClipData().getItemCount() < 1) {
            return;
        }

        activity.showProgressDialog(localize("ma_message_loading"));
        // Runs on the shared thread pool so the UI thread stays free while every item is copied
        // and compressed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ClipData clipData = data.getClipData();
                int count = clipData.getItemCount();
                // Items are handled one at a time; a failure on one only sends a fail callback and
                // the loop goes on.
                for (int i=0; i < count; i++) {
                    try {
                        ClipData.Item item = clipData.getItemAt(i);
                        // Every item is copied locally, even when a direct path might exist, so
                        // processImage always reads a local file.
                        final String path = copyUriToFile(item.getUri());
                        if (path != null) {
                            try {
                                final String attachmentId = processImage(path);
                                // Each item gets its own win callback on the UI thread, so the
                                // script layer receives one call per image.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.runJavascript(String.format(Locale.US, imageCallBackWin, attachmentId, "image"));
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Processing threw after the copy succeeded.
                                showMessage("Failed to process image. Error: 5462");
                            }
                        } else {
                            // The copy returned null, for example when the URI has no authority.
                            showMessage("Failed to process image. Error: 5463");
                        }
                    } catch (Exception ex) {
                        // Catches errors outside processing, such as reading the clip item.
                        showMessage("Failed to process image. Error: 5464");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is hidden only after all items have been handled.
                activity.hideProgressDialog();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Resolves the picked or recorded video the same way handleImageIntent does, then hands the
     * path to processVideo instead.
     */
    private String handleVideoIntent(Intent data) {
        String path = null;
        // startVideoCapture always creates imageUri, so this fallback normally has the recorder's
        // output file.
        if (data == null) {
            if (imageUri == null) {
                imageUri = Uri.fromFile(new File(lastImageFilename));
            }
            path = imageUri.getPath();
            scanMediaFile(imageUri);
        } else {
            // The MediaStore data column lookup is the same as for images; a failed lookup falls
            // back to a local copy.
            Uri uri = data.getData();
            if (uri != null) {
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor == null) {
                    path = uri.getPath();
                } else {
                    path = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                }
                if (path == null) {
                    path = copyUriToFile(uri);
                }
                if (path != null) {
                    scanMediaFile(imageUri);
                }
            } else {
                if (imageUri == null && lastImageFilename != null) {
                    imageUri = Uri.fromFile(new File(lastImageFilename));
                }
                if (imageUri != null) {
                    path = imageUri.getPath();
                    scanMediaFile(imageUri);
                }
            }
        }
        // Processing exceptions are logged and reported through the fail callback.
        if (path != null) {
            try {
                return processVideo(path);
            } catch (Exception e) {
                e.printStackTrace();
                showMessage("something strange happened");
            }
        } else {
            showMessage("no image selected");
        }

        return null;
    }

    /**
     * Translates a key through the LocalizationManager singleton.
     */
    private String localize(String key) {
        return LocalizationManager.getInstance().translate(key);
    }

    /**
     * Chooses the user-visible attachment name: either a name from the filename pattern, with the
     * extension of path kept, or the plain file name of path.
     */
    private String buildAttachmentName(String path) {
        String attachmentName;
        if (filenamePattern != null) {
            // handle ORIGINALFILENAME
            String pattern;
            // Example: pattern "site_%ORIGINALFILENAME%" with path "/sdcard/photo.jpg" gives
            // "site_photo" before the free-name lookup.
            if (filenamePattern.indexOf("%ORIGINALFILENAME%") >= 0) {
                String originalfilename = path.substring(path.lastIndexOf("/") + 1);
                // Drops the extension here so it isn't doubled when the extension is appended
                // after validation.
                originalfilename = originalfilename.substring(0, originalfilename.lastIndexOf("."));
                pattern = filenamePattern.replace("%ORIGINALFILENAME%", originalfilename);
            } else {
                pattern = filenamePattern;
            }
            // Apply pattern
            attachmentName = MobiAuditJSStuff.getFirstFreeAttachmentName(pattern, activity.profileId, activity.surveyId);
            // Validation runs on the name without its extension; the extension from path is added
            // afterwards.
            attachmentNames.validate(attachmentName);
            attachmentName += path.substring(path.lastIndexOf("."));
        } else {
            // Without a pattern the name is the last path segment, e.g. "photo.jpg", validated
            // with its extension.
            attachmentName = path.substring(path.lastIndexOf("/") + 1);
            attachmentNames.validate(attachmentName);
        }

        return attachmentName;
    }

    /**
     * Builds a JSON-shaped string from the source file's EXIF tags; if ExifInterface can't open
     * the file, the result stays "Data Unavailable".
     */
    @SuppressLint("InlinedApi")
    private String exifToJson(final String path) {
        String json = "Data Unavailable";
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            // Values are inserted without escaping, and a missing tag is written as the text
            // "null" by string concatenation.
            json = "{";

            // Altitude fields are only added above Gingerbread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {

                json +=
                        "\"altitude\": \"" + exif.getAttribute("GPSAltitude") + "\"," +
                                "\"altitudeRef\": \"" + exif.getAttribute("GPSAltitudeRef") + "\",";
            }
            // Coordinates go through parseGpsCoordinate, so they come out as decimal degrees
            // without sign, with hemisphere given by the Ref fields.
            json +=

                    "\"latitude\": \"" + parseGpsCoordinate(exif.getAttribute("GPSLatitude")) + "\"," +
                            "\"latitudeRef\": \"" + exif.getAttribute("GPSLatitudeRef") + "\"," +

                            "\"longitude\": \"" + parseGpsCoordinate(exif.getAttribute("GPSLongitude")) + "\"," +
                            "\"longitudeRef\": \"" + exif.getAttribute("GPSLongitudeRef") + "\"," +

                            "\"gpsDateStamp\": \"" + exif.getAttribute("GPSDateStamp") + "\"," +
                            "\"gpsTimeStamp\": \"" + exif.getAttribute("GPSTimeStamp") + "\"," +

                            "\"dateTime\": \"" + exif.getAttribute("DateTime") + "\"," +

                            "\"make\": \"" + exif.getAttribute("Make") + "\"," +

                            "\"model\": \"" + exif.getAttribute("Model") + "\"," +

                            "\"orientation\": \"" + exif.getAttribute("Orientation") + "\"}";

        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Parses EXIF rational triples of the form "deg/1,min/1,sec/1000", each divided by its
     * denominator. Example: "52/1,30/1,36000/1000" gives 52 + 0.5 + 0.01 = 52.51. A missing tag
     * yields 0.
     */
    private double parseGpsCoordinate(String coord) {
        if (coord == null) {
            return 0;
        }
        String degrees, minutes, seconds;
        degrees = coord.substring(0, coord.indexOf(','));
        coord = coord.substring(coord.indexOf(',') + 1, coord.length());
        minutes = coord.substring(0, coord.indexOf(','));
        coord = coord.substring(coord.indexOf(',') + 1, coord.length());
        seconds = coord;

        // Only degrees go through Math.abs; the sign lives in the separate Ref tag.
        double deg = Math.abs(rational(degrees));
        double min = rational(minutes);
        double sec = rational(seconds);
        return deg + (min / 60) + (sec / 3600);
    }

    /**
     * Divides numerator by denominator, e.g. "36000/1000" gives 36.0; the value must contain a
     * slash.
     */
    private static double rational(String value) {
        int slash = value.indexOf('/');
        return Double.parseDouble(value.substring(0, slash)) / Double.parseDouble(value.substring(slash + 1));
    }

    /**
     * Stores a video as an attachment: copies the file unchanged to uuid.txt in the survey's data
     * directory, writes metadata to uuidmeta.txt and registers the entry; returns the id, or null
     * for an empty file.
     */
    private String processVideo(String path) throws IOException {
        long size = 0L;
        // The name is built and validated before any file is written, so a rejected name leaves
        // nothing behind.
        String attachmentName = buildAttachmentName(path);
        String meta;
        String uuid = UUID.randomUUID().toString();

        // The copy happens before the size check, so an empty source still leaves an empty
        // uuid.txt.
        FileUtils.copyFile(new File(path), new File(Environment.getExternalStorageDirectory(),
                MobiAuditApplication.getDataDirPath() + "/" + activity.profileId + "/" + activity.surveyId + "/" + uuid + ".txt"));

        size = FileUtil.getFileSize(path);

        // The size read from the source path decides; below 1 byte the user gets the fail callback
        // and nothing is registered.
        if (size < 1) {
            showMessage("Empty file.");
            return null;
        }

        // A null title lets buildVideoMetadata use the embedded title or the file name.
        meta = buildVideoMetadata(path, size, null);

        FileUtil.writeToFile(MobiAuditApplication.getDataDirPath() + "/" + activity.profileId + "/" + activity.surveyId + "/" + uuid + "meta.txt", meta, false);

        Survey survey = ProfileStore.getInstance().getSurveyList(activity.profileId)
                .getSurveyById(activity.surveyId);
        // Marks the survey as having attachments before the attachment map is saved.
        survey.setHasAttachments(true);

        // Reads the survey's attachment map, adds the entry under its uuid and saves the whole map
        // back; the video entry has no file size, unlike images.
        AttachmentStore store = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> images = store.getAttachments(activity.profileId, activity.surveyId);
        AttachmentImage mediaFile = new AttachmentImage();
        mediaFile.setOriginalName(attachmentName);
        mediaFile.setDeleted(false);
        mediaFile.setFilename(activity.profileId + "/" + activity.surveyId + "/" + uuid + ".txt");
        mediaFile.setId(uuid);
        mediaFile.setQid(imageQuestionId);
        mediaFile.setType("video");
        mediaFile.setSynced(false);
        images.put(uuid, mediaFile);
        store.saveAttachments(activity.profileId, activity.surveyId, images);
        // The image count also rises for videos.
        survey.addToImageCount(1);
        return uuid;
    }

    @SuppressLint("NewApi")
    public String buildVideoMetadata(String path, long size, String title) {
        String json = "{}";
        boolean isVideo = false;
        String date = null;
        String duration = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                // The retriever reads duration, title, date and MIME type; any failure here skips
                // to the fallback JSON.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // Without an embedded title, the file name from path is used.
                if (videoTitle == null) {
                    videoTitle = path.substring(path.lastIndexOf("/") + 1);
                }

                date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

                // Without an embedded date, the current local time in dd/MM/yyyy HH:mm:ss is used.
                if (date == null) {
                    Calendar now = Calendar.getInstance();
                    date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(now.getTime());
                }
                String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                // Released before the JSON is built, after all four values are read.
                retriever.release();
                // A caller-supplied title overrides the embedded or file-name title.
                if (title != null) {
                    videoTitle = title;
                }
                json = "{\"date\": \"" + date +
                        "\",\"duration\": \"" + duration +
                        "\",\"mimetype\": \"" + mimeType +
                        "\",\"title\": \"" + videoTitle +
                        "\",\"size\": \"" + size +
                        "\"}";
                // Only reached when every retriever call succeeded, so the fallback below doesn't
                // overwrite this JSON.
                isVideo = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The fallback has no MIME type; duration is whatever the retriever read before failing,
        // written as "null" when nothing was read.
        if (!isVideo) {
            Calendar now = Calendar.getInstance();
            date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(now.getTime());
            final String vid = path.substring(path.lastIndexOf("/"));

            String videoTitle;
            if (title != null) {
                videoTitle = title;
            } else {
                videoTitle = vid;
            }

            json = "{\"date\": \"" + date +
                    "\",\"duration\": \"" + duration +
                    "\",\"title\": \"" + videoTitle +
                    "\",\"size\": \"" + size +
                    "\"}";
        }
        return json;
    }

    public void onImageActivityResult(int resultCode, final Intent data) {
        // Any result other than RESULT_OK sends the cancel message through the fail callback.
        if (resultCode == Activity.RESULT_OK) {
            // Several items in ClipData go to the batch path; a single item or plain data goes
            // through processPickedImage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                // Multiple items from gallery
                processClipData(data);
            } else {
                processPickedImage(data);
            }
        } else {
            showMessage("user cancel");
        }
    }

    /**
     * Handles one image on a background task while a loading dialog shows, and calls the win
     * callback with the new attachment id when there is one.
     */
    public void processPickedImage(final Intent data) {
        activity.showProgressDialog(localize("ma_message_loading"));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // handleImageIntent has already reported any failure, so only success needs a
                // callback here.
                final String attachmentId = handleImageIntent(data);
                if (attachmentId != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.runJavascript(String.format(Locale.US, imageCallBackWin, attachmentId, "image"));
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the background work, success or not.
                activity.hideProgressDialog();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves the request state so a result that arrives after the activity is recreated still has
     * its callbacks, question id, pattern and thumbnail size; imageUri is not saved.
     */
    public void saveState(Bundle outState) {
        outState.putString("GetImage.lastImageFilename", lastImageFilename);
        outState.putString("GetImage.imageCallBackFail", imageCallBackFail);
        outState.putString("GetImage.imageCallBackWin", imageCallBackWin);
        outState.putString("GetImage.imageQuestionId", imageQuestionId);
        outState.putString("GetImage.filenamePattern", filenamePattern);
        // Both thumbnail dimensions are stored as one two-element array that restoreState reads by
        // index.
        outState.putIntArray("GetImage.thumbSize", new int[]{thumbWidth, thumbHeight});
    }

    /**
     * Must be called with the new activity after recreation, since results and callbacks all go
     * through this field.
     */
    public void setActivity(SurveyActivity activity) {
        this.activity = activity;
    }

    /**
     * Posts to the UI thread because callers often run on background tasks; the message is
     * formatted into the fail callback.
     */
    void showMessage(final String message) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.runJavascript(String.format(Locale.US, imageCallBackFail, message));
            }
        });
    }

    /**
     * Starts a video request: stores the callbacks and question id, zeroes the thumbnail size, and
     * opens a chooser for picking a video with an optional recording entry.
     */
    void startVideoCapture(String imageCallBackWin, String imageCallBackFail, String imageQuestionId) {
        // Clears the previous output URI so a result can't reuse another request's file.
        imageUri = null;
        this.imageCallBackFail = imageCallBackFail;
        this.imageCallBackWin = imageCallBackWin;
        this.imageQuestionId = imageQuestionId;
        thumbWidth = 0;
        thumbHeight = 0;

        List<Intent> intents = new ArrayList<>();
        Intent camera = null;
        // The output file is created even without a camera, so handleVideoIntent has a fallback
        // path.
        imageUri = createImageUri(123);
        if (activity.cameraHelper.isCameraAvailable()) {
            camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            IntentHelper.putOutputUri(camera, imageUri);
            // The recorder intent is added directly rather than through
            // IntentHelper.addResolvedIntents as in launchImagePicker.
            intents.add(camera);
        }
        Log.i(TAG, imageUri.toString());

        // Multiple selection isn't requested here, so video results are handled as single items.
        Intent pick = new Intent();
        pick.setType("video/*");
        pick.setAction(Intent.ACTION_PICK);

        Intent chooser = Intent.createChooser(pick, localize("R.string.title_getimage_select_source"));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
        // The gallery setting doesn't apply to videos; the chooser is always shown.
        activity.startActivityForResult(chooser, SurveyActivity.REQUEST_VIDEO);
    }

    /**
     * Starts an image request: stores the callbacks, question id and thumbnail size used by
     * processImage, then shows the source chooser or the camera alone.
     */
    void startImageCapture(String imageCallBackWin, String imageCallBackFail, String imageQuestionId, int width, int height) {
        imageUri = null;
        this.imageCallBackFail = imageCallBackFail;
        this.imageCallBackWin = imageCallBackWin;
        this.imageQuestionId = imageQuestionId;
        this.thumbWidth = width;
        this.thumbHeight = height;
        // The state above must be set first because the result handlers read it.
        launchImagePicker();

    }

    /**
     * When false, only the camera is launched instead of the source chooser.
     */
    public void setGalleryAllowed(boolean galleryAllowed) {
        this.galleryAllowed = galleryAllowed;
    }

    /**
     * Turns a local image path into a stored attachment: recompressed image uuid.txt, rotated
     * thumbnail uuidthumb.txt and EXIF JSON uuidmeta.txt, all in the survey's data directory;
     * returns the uuid, or null after a fail callback.
     */
    String processImage(String path) throws IOException {
        // Runs before any file is written, so a name validation error stops processing before
        // output exists.
        String attachmentName = buildAttachmentName(path);
        String uuid = UUID.randomUUID().toString();
        // Path relative to external storage; the compress methods resolve it against
        // Environment.getExternalStorageDirectory().
        String filePath = MobiAuditApplication.getDataDirPath() + "/" + activity.profileId + "/" + activity.surveyId + "/" + uuid + ".txt";
        FileUtil.ensureParentDirs(filePath);
        // Up to 4,000,000 pixels at JPEG quality 70; see compressImage for the size rules.
        boolean ret = compressImage(path, filePath, 4000000, 70);
        // Bitmap.compress writes no EXIF, so the selected tags are copied onto the new file; a
        // failure here is only logged and the attachment is still created.
        try {
            copyExifTags(path, new File(Environment.getExternalStorageDirectory(),
                    filePath).getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret) {
            // 0 is the fallback when the tag or file can't be read, which compressAndRotate treats
            // as no rotation.
            int orientation = 0;

            try {
                // Orientation comes from the original file, as the thumbnail is decoded from it.
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Thumbnail at quality 85 and the size from the start call or restoreState.
            ret = compressAndRotate(path, MobiAuditApplication.getDataDirPath() + "/" + activity.profileId + "/" + activity.surveyId + "/" + uuid + "thumb.txt", thumbWidth, thumbHeight, 85, orientation);

            if (ret) {
                // EXIF JSON is read from the original path, not from the recompressed copy.
                String meta = exifToJson(path);

                FileUtil.writeToFile(MobiAuditApplication.getDataDirPath() + "/" + activity.profileId + "/" + activity.surveyId + "/" + uuid + "meta.txt", meta, false);

                // The survey flag, the attachment map and the image count are all updated only
                // after every file has been written.
                Survey survey = ProfileStore.getInstance().getSurveyList(activity.profileId)
                        .getSurveyById(activity.surveyId);
                survey.setHasAttachments(true);

                // The map is read, extended under the uuid and saved whole for this profile and
                // survey.
                AttachmentStore store = AttachmentStore.getInstance();
                HashMap<String, AttachmentImage> images = store.getAttachments(activity.profileId, activity.surveyId);
                AttachmentImage mediaFile = new AttachmentImage();
                mediaFile.setOriginalName(attachmentName);
                // The stored size is that of the recompressed file, not of the source.
                mediaFile.setFileSizeInBytes(new File(Environment.getExternalStorageDirectory(),
                        filePath).length());
                mediaFile.setDeleted(false);
                mediaFile.setFilename(activity.profileId + "/" + activity.surveyId + "/" + uuid + ".txt");
                mediaFile.setId(uuid);
                mediaFile.setQid(imageQuestionId);
                mediaFile.setType("image");
                mediaFile.setSynced(false);
                // The uuid is both the map key and the id returned to the script callback.
                images.put(uuid, mediaFile);
                store.saveAttachments(activity.profileId, activity.surveyId, images);
                survey.addToImageCount(1);

                return uuid;
            }
        }

        // Reached when either compression step returns false; the files already written stay in
        // place.
        showMessage("failed comressing");

        return null;
    }

    /**
     * As processPickedImage, the copy runs off the main thread while the loading dialog shows.
     */
    public void onVideoActivityResult(int resultCode, final Intent data) {
        // Cancel or failure sends the cancel message; RESULT_OK starts the background processing.
        if (resultCode == Activity.RESULT_OK) {
            // The dialog shows before the task starts, and onPostExecute hides it.
            activity.showProgressDialog(localize("ma_message_loading"));
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // handleVideoIntent reports its own failures, so only a returned id leads to a
                    // callback.
                    final String attachmentId = handleVideoIntent(data);
                    if (attachmentId != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.runJavascript(String.format(Locale.US, imageCallBackWin, attachmentId, "video"));
                            }
                        });
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    activity.hideProgressDialog();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Same cancel message as for images.
            showMessage("user cancel");
        }
    }

    /**
     * Restores what saveState stored; the bundle must contain the thumbSize array, since it is
     * indexed without a null check.
     */
    public void restoreState(Bundle savedInstanceState) {
        imageCallBackFail = savedInstanceState.getString("GetImage.imageCallBackFail");
        imageCallBackWin = savedInstanceState.getString("GetImage.imageCallBackWin");
        imageQuestionId = savedInstanceState.getString("GetImage.imageQuestionId");
        // Writes the shared static field, so a later capture result with no returned URI can still
        // find its file.
        lastImageFilename = savedInstanceState.getString("GetImage.lastImageFilename");
        filenamePattern = savedInstanceState.getString("GetImage.filenamePattern");
        // Index 0 is the width and 1 the height, matching the order in saveState.
        thumbWidth = savedInstanceState.getIntArray("GetImage.thumbSize")[0];
        thumbHeight = savedInstanceState.getIntArray("GetImage.thumbSize")[1];
    }

    /**
     * Optional naming pattern for buildAttachmentName; null means the source file name is kept. It
     * is saved and restored with the other request state.
     */
    private String filenamePattern;

    /**
     * May contain %ORIGINALFILENAME%, which is replaced by the source file name without its
     * extension.
     */
    public void setFilenamePattern(String filenamePattern) {
        this.filenamePattern = filenamePattern;
    }
}
