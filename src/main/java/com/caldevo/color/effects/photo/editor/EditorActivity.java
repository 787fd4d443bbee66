/*
 * Loads one photo into an editor screen, lets the user tint it with one of six colour lookup
 * filters, and saves or shares what is on screen. onCreate wires the views and then either loads
 * the image at once or goes through the storage permission request, whose callback calls initAll
 * once both permissions are granted. initAll reads the path, Uri and requestCode from the
 * launching intent and picks one of two readImage variants. Each variant decodes a down-sampled
 * bitmap, applies the EXIF rotation, scales it to fit and stores it in currentBitmap, which every
 * filter click renders from. Saving shows an interstitial straight away, and sharing shows one
 * when the share chooser returns in onActivityResult.
 */
package com.caldevo.color.effects.photo.editor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.caldevo.color.effects.photo.editor.gpuImage.GPUImage;
import com.caldevo.color.effects.photo.editor.gpuImage.GPUImageLookupFilter;

import helpers.CustomDialog;
import helpers.Helper;
import helpers.ThaliaAdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EditorActivity extends Activity implements View.OnClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {

    /**
     * Static reference to the running instance, assigned in onCreate next to the static context.
     */
    private static EditorActivity _EditorActivity;
    /**
     * _ChangesMade decides whether back opens the unsaved-changes dialog: a colour pick sets it,
     * and reset or save clears it. colorsOpened records which of the two bottom menus is showing.
     */
    boolean _ChangesMade = false, filterOn = false, colorsOpened = false;
    int ScreenWidth, ScreenHeight;
    /**
     * matrix is scratch space that both readImage variants reuse for rotation and then scaling.
     * resetMatrix is never changed here, so matrix.set(resetMatrix) returns it to identity.
     */
    Matrix matrix = new Matrix(), resetMatrix = new Matrix();
    /**
     * Offsets that readImage(Uri) computes to centre the final bitmap on the screen; initAll
     * translates the image matrix by them.
     */
    private float centarW, centarH;
    ImageView buttonC1, buttonC2, buttonC3, buttonC4, buttonC5, buttonC6;
    ImageView resetButton, saveButton, shareButton, colorsButton, backButton;
    ImageView pictureImageView;
    RelativeLayout ContentLayout;
    String selectedImagePath;
    /**
     * The rotated and scaled but unfiltered image. Filters always read from it, so picking a
     * second colour replaces the first tint instead of stacking on top of it.
     */
    Bitmap currentBitmap;
    public ProgressDialog pDialog;
    AdView Banner;
    LinearLayout colorsMenu, mainMenu;
    private RelativeLayout BannerLayout;

    static Context c;

    /**
     * The order matters: in the permission callback, index 0 of the results is the read permission
     * and index 1 is the write permission.
     */
    private static String[] PERMISSION_LIST = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code that onRequestPermissionsResult matches to recognise its own request.
     */
    private static int PERMISSION_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Must run before initAll, because initAll and readImage write to pictureImageView.
        initViews();

        c = this;
        _EditorActivity = this;

        // Runtime permissions exist only from API 23; on older devices they are granted at
        // install, so loading starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initAll();
            } else {
                requestPermissions();
            }
        } else {
            initAll();
        }

        // The banner is requested whether or not loading has started; bannerLoaded puts it into
        // the layout when the ad arrives.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);


    }

    /**
     * Measures the screen first because calculateInSampleSize and both readImage variants size the
     * image against ScreenWidth and ScreenHeight.
     */
    private void initAll() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ScreenWidth = metrics.widthPixels;
        ScreenHeight = metrics.heightPixels;


        Intent intent = getIntent();
        selectedImagePath = intent.getStringExtra("selectedImagePath");

        // A missing extra counts as 1, the Uri path.
        int requestCode = intent.getIntExtra("requestCode", 1);

        Uri selectedImageUri = intent.getParcelableExtra("imageUri");

        // For requestCode 1 the Uri is decoded, and selectedImagePath is used only for the "http"
        // check and for reading EXIF. When the check matches, nothing is decoded and currentBitmap
        // stays null.
        if (requestCode == 1) {
            if (!checkIfImageIsURL(selectedImagePath)) {
                // Portrait is locked because the screen size is measured only once, above.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                readImage(selectedImageUri);
                // readImage resets matrix when it finishes, so this builds the final image matrix
                // as a pure translation by the offsets it left behind.
                matrix.set(resetMatrix);
                matrix.postTranslate(centarW, centarH);
                pictureImageView.setImageMatrix(matrix);
            } else {
                Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 0) {
            // The file-path variant leaves matrix reset, so the view gets an identity matrix.
            readImage();
            pictureImageView.setImageMatrix(matrix);

        }

        // readImage has already set this bitmap; in the "http" case it sets null and leaves the
        // view empty.
        pictureImageView.setImageBitmap(currentBitmap);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST) {

            // The results follow the order of PERMISSION_LIST. If either one is denied, the
            // request is made again while a rationale is still shown. When neither permission
            // will show one any more, a request would be refused at once, so the dialog offers
            // the app settings page instead.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(getString(R.string.permission_have_to));
                    // The data Uri "package:<name>" opens this app's own details page in system
                    // settings, where the user can grant storage access by hand.
                    builder.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    });

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    requestPermissions();
                }
            } else if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Log.v("PERMISSION_TEST", "wams instantiate 1");
                initAll();

            }
        }

    }

    /**
     * When the system will show a rationale for either permission, a dialog explains the need
     * first: Ok asks again and Cancel closes the editor. Otherwise the request goes straight to
     * the system. That covers the first request, and the case where the user chose not to be asked
     * again, which the system denies at once so the callback shows the settings dialog.
     */
    private void requestPermissions() {


        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.permission_have_to));

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(EditorActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();

            // Not cancelable, so the user must pick Ok or Cancel; a dismissal would leave no image
            // and no pending request.
            dialog.setCancelable(false);
            dialog.show();


        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_LIST, PERMISSION_REQUEST);
        }
    }


    /**
     * A plain substring test, so any path containing "http" anywhere, including a local folder
     * name, counts as a URL.
     */
    private boolean checkIfImageIsURL(String filepath) {

        if (filepath.contains("http")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes at the chosen
     * sample size. The stream is opened again because the first pass consumes it. Any exception,
     * such as an unreadable Uri, is logged and gives null, and the callers then finish the
     * activity.
     */
    private Bitmap returnScaledResource(Uri selectedImageUri, float _angle) {


        Bitmap scaledBitmap;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            // Example on a 1080x1920 screen with a 4000x3000 image at angle 0: height 3000 exceeds
            // 1920, the ratios are floor(3000/1920)=1 and floor(4000/1080)=3, so the sample size
            // is 3.
            options.inSampleSize = calculateInSampleSize(options, ScreenWidth, ScreenHeight, _angle);

            // Round the sample size up to a power of two when the image is not smaller than the screen
            if (options.outHeight >= ScreenHeight || options.outWidth >= ScreenWidth) {

                // BitmapFactory itself rounds a sample size that is not a power of two down to
                // one. Rounding up here keeps the result smaller: 3 gives log2(3)=1.58, ceil 2, so
                // 4, and the 4000x3000 image decodes at 1000x750.
                if (!isPowerOfTwo(options.inSampleSize)) {
                    options.inSampleSize = (int) (Math.pow(2, Math.ceil(Math.log(options.inSampleSize) / Math.log(2))));
                }
            }

            options.inJustDecodeBounds = false;

            try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
                scaledBitmap = BitmapFactory.decodeStream(in, null, options);
            }

            return scaledBitmap;
        } catch (Exception e) {
            Log.v("ERROR", e.toString());
            return null;
        }
    }

    /**
     * Divides out factors of two while x is even and above 1. For example 12 becomes 6, then 3,
     * and fails; 8 reaches 1 and passes. 0 and negative numbers return false because the loop
     * never runs.
     */
    public boolean isPowerOfTwo(int x) {
        while (((x % 2) == 0) && x > 1)/* While x is even and > 1 */
            x /= 2;
        return (x == 1);
    }

    /**
     * Returns 1 when the image fits in both directions; otherwise returns the larger of the two
     * floored size ratios, so the decoded image shrinks enough along the side that overflows most.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, float _angle) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // If image is horizontal and its rotation is 90 || 270
            if (height < width && (_angle == 90 || _angle == 270)) {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = (int) Math.floor((float) width / (float) reqHeight);
                final int widthRatio = (int) Math.floor((float) height / (float) reqWidth);

                // Choose the largest ratio as inSampleSize value
                inSampleSize = heightRatio <= widthRatio ? widthRatio : heightRatio;
            } else {
                // Calculate ratios of height and width to requested height and width
                final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
                final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);


                // Choose the largest ratio as inSampleSize value
                if (heightRatio <= widthRatio) {
                    inSampleSize = widthRatio;
                } else {
                    inSampleSize = heightRatio;
                }

            }
        }

        return inSampleSize;
    }

    void initViews() {

        BannerLayout = (RelativeLayout) findViewById(R.id.banner_layout);
        pictureImageView = (ImageView) findViewById(R.id.picture);
        ContentLayout = (RelativeLayout) findViewById(R.id.Content_Layout);
        // The six colour buttons map in order to filter indices 0 to 5 in onClick.
        buttonC1 = (ImageView) findViewById(R.id.button_blue);
        buttonC1.setOnClickListener(this);
        buttonC2 = (ImageView) findViewById(R.id.button_cyan);
        buttonC2.setOnClickListener(this);
        buttonC3 = (ImageView) findViewById(R.id.button_green);
        buttonC3.setOnClickListener(this);
        buttonC4 = (ImageView) findViewById(R.id.button_yellow);
        buttonC4.setOnClickListener(this);
        buttonC5 = (ImageView) findViewById(R.id.button_red);
        buttonC5.setOnClickListener(this);
        buttonC6 = (ImageView) findViewById(R.id.button_magenta);
        buttonC6.setOnClickListener(this);
        resetButton = (ImageView) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
        // Reset stays hidden until a colour is picked.
        resetButton.setVisibility(View.GONE);
        colorsButton = (ImageView) findViewById(R.id.colors_button);
        colorsButton.setOnClickListener(this);
        saveButton = (ImageView) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        mainMenu = (LinearLayout) findViewById(R.id.menu_layout);
        colorsMenu = (LinearLayout) findViewById(R.id.colorPickLayout);

    }

    /**
     * Builds a new GPUImage and lookup filter on every call, loading the lookup table for index 0
     * to 5. Any other index falls back to the base table. The filtered result is returned for
     * display only, and the caller keeps passing currentBitmap as the input.
     */
    public Bitmap doAmatorkaFilter(Bitmap bitmap, int _colorPicked) {
        GPUImage mGPUImage = new GPUImage(this);

        GPUImageLookupFilter amaFilter = new GPUImageLookupFilter();

        switch (_colorPicked) {

            // blue filter
            case 0:
                amaFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka_b));
                break;

            // cyan filter
            case 1:
                amaFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka_c));
                break;

            // green filter
            case 2:
                amaFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka_g));
                break;

            // yellow filter
            case 3:
                amaFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka_y));
                break;

            // red filter
            case 4:
                amaFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka_r));
                break;

            // magenta filter
            case 5:
                amaFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka_m));
                break;

            // original amatorka filter
            default:
                amaFilter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lookup_amatorka));
                break;
        }

        mGPUImage.setFilter(amaFilter);
        return mGPUImage.getBitmapWithFilterApplied(bitmap);
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            // The back arrow and the colours button both toggle between the main menu and the
            // colour menu.
            case R.id.back_button:
                openCloseSubMenu();
                break;

            case R.id.colors_button:
                openCloseSubMenu();
                break;

            // blue
            case R.id.button_blue:

                resetButton.setVisibility(View.VISIBLE);
                buttonC1.setImageResource(R.drawable.color1_sel);
                buttonC2.setImageResource(R.drawable.color2);
                buttonC3.setImageResource(R.drawable.color3);
                buttonC4.setImageResource(R.drawable.color4);
                buttonC5.setImageResource(R.drawable.color5);
                buttonC6.setImageResource(R.drawable.color6);


                _ChangesMade = true;
                filterOn = true;
                pictureImageView.setImageBitmap(doAmatorkaFilter(currentBitmap, 0));
                break;

            // cyan
            case R.id.button_cyan:
                resetButton.setVisibility(View.VISIBLE);
                buttonC2.setImageResource(R.drawable.color2_sel);
                buttonC1.setImageResource(R.drawable.color1);
                buttonC3.setImageResource(R.drawable.color3);
                buttonC4.setImageResource(R.drawable.color4);
                buttonC5.setImageResource(R.drawable.color5);
                buttonC6.setImageResource(R.drawable.color6);

                _ChangesMade = true;
                filterOn = true;
                pictureImageView.setImageBitmap(doAmatorkaFilter(currentBitmap, 1));
                break;

            // green
            case R.id.button_green:
                resetButton.setVisibility(View.VISIBLE);
                buttonC3.setImageResource(R.drawable.color3_sel);
                buttonC1.setImageResource(R.drawable.color1);
                buttonC2.setImageResource(R.drawable.color2);
                buttonC4.setImageResource(R.drawable.color4);
                buttonC5.setImageResource(R.drawable.color5);
                buttonC6.setImageResource(R.drawable.color6);

                _ChangesMade = true;
                filterOn = true;
                pictureImageView.setImageBitmap(doAmatorkaFilter(currentBitmap, 2));
                break;

            // yellow
            case R.id.button_yellow:
                resetButton.setVisibility(View.VISIBLE);
                buttonC4.setImageResource(R.drawable.color4_sel);
                buttonC1.setImageResource(R.drawable.color1);
                buttonC2.setImageResource(R.drawable.color2);
                buttonC3.setImageResource(R.drawable.color3);
                buttonC5.setImageResource(R.drawable.color5);
                buttonC6.setImageResource(R.drawable.color6);

                _ChangesMade = true;
                filterOn = true;
                pictureImageView.setImageBitmap(doAmatorkaFilter(currentBitmap, 3));
                break;

            //red
            case R.id.button_red:
                resetButton.setVisibility(View.VISIBLE);
                buttonC5.setImageResource(R.drawable.color5_sel);
                buttonC1.setImageResource(R.drawable.color1);
                buttonC2.setImageResource(R.drawable.color2);
                buttonC3.setImageResource(R.drawable.color3);
                buttonC4.setImageResource(R.drawable.color4);
                buttonC6.setImageResource(R.drawable.color6);

                _ChangesMade = true;
                filterOn = true;
                pictureImageView.setImageBitmap(doAmatorkaFilter(currentBitmap, 4));
                break;

            // magenta
            case R.id.button_magenta:
                resetButton.setVisibility(View.VISIBLE);
                buttonC6.setImageResource(R.drawable.color6_sel);
                buttonC1.setImageResource(R.drawable.color1);
                buttonC2.setImageResource(R.drawable.color2);
                buttonC3.setImageResource(R.drawable.color3);
                buttonC4.setImageResource(R.drawable.color4);
                buttonC5.setImageResource(R.drawable.color5);

                _ChangesMade = true;
                filterOn = true;
                pictureImageView.setImageBitmap(doAmatorkaFilter(currentBitmap, 5));
                break;

            case R.id.save_button:
                SaveImage();
                // The interstitial is shown with the SaveShare code, and interstitialClosed
                // finishes only for the Back code, so the user stays in the editor after saving.
                ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.SaveShare), this);

                break;

            case R.id.share_button:
                // Shares a capture of the content layout as drawn, not currentBitmap. The fixed
                // file name means each share overwrites the file from the previous one.
                String imagePath = saveBitmapAppFolder(getViewBitmap(ContentLayout), EditorActivity.this, "saved_image.png", false);
                ShareImage("", imagePath);
                break;

            case R.id.reset_button:
                resetButton.setVisibility(View.GONE);
                buttonC1.setImageResource(R.drawable.color1);
                buttonC2.setImageResource(R.drawable.color2);
                buttonC3.setImageResource(R.drawable.color3);
                buttonC4.setImageResource(R.drawable.color4);
                buttonC5.setImageResource(R.drawable.color5);
                buttonC6.setImageResource(R.drawable.color6);

                // Clearing the flag lets back leave without the unsaved-changes dialog, and the
                // view returns to the unfiltered currentBitmap.
                _ChangesMade = false;
                pictureImageView.setImageBitmap(currentBitmap);
                filterOn = false;
                break;

            default:
                break;
        }
    }

    // Share images
    private void ShareImage(String pkg, String _imagePath) {
        File imageFileToShare = new File(_imagePath);

        Intent shareIntent = new Intent();
        if (!pkg.equals("")) {
            shareIntent.setPackage(pkg);
        }
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType(imageFileToShare.getPath()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri photoURI = FileProvider.getUriForFile(EditorActivity.this, getString(R.string.app_id_string), imageFileToShare);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
        }

        startActivityForResult(Intent.createChooser(shareIntent, "Share via:"), 3);
    }


    /**
     * Looks the type up from the file extension, so "saved_image.png" gives "image/png". It
     * returns null when the extension is unknown.
     */
    public String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String saveBitmapAppFolder(Bitmap bitmap, Context c, String imageName, boolean crop) {
        FileOutputStream fos;
        // getExternalFilesDir gets the data directory path as its type argument, so the file lands
        // in a subfolder of that name under the app's external files folder.
        File sdFile = new File(c.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath() + File.separator + imageName);
        try {
            fos = new FileOutputStream(sdFile);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            bitmap.recycle();
            Log.e("SAVE_IMAGE", e.getMessage(), e);
        }
        // With crop set, the bitmap is recycled after writing, and the caller must not use it
        // again. The path is returned whether or not the write succeeded.
        if (crop) {
            bitmap.recycle();
        }
        return sdFile.getAbsolutePath();
    }


    // Save pictures in Gallery
    private void SaveImage() {

        // Hands the Pictures/<app name> folder and the content layout to the helper, so the saved
        // file matches what is drawn on screen. The toast and the cleared flag follow without
        // checking any result.
        Helper.SavePic(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + getString(R.string.app_name), ContentLayout, EditorActivity.this);

        Toast.makeText(this, getString(R.string.messageSaved), Toast.LENGTH_SHORT).show();
        _ChangesMade = false;

    }

    /**
     * Switches on the drawing cache with a transparent background, copies the cache, then restores
     * the earlier cache setting and background colour. A cache already built with a background
     * colour is destroyed first so that it is rebuilt without it.
     */
    private Bitmap getViewBitmap(View v) {

        v.clearFocus();
        v.setPressed(false);
        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cachedBitmap = v.getDrawingCache();
        if (cachedBitmap == null) {
            return null;
        }
        // The copy is needed because the cache bitmap it is taken from is destroyed on the next
        // line.
        Bitmap bitmap = Bitmap.createBitmap(cachedBitmap);
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return bitmap;

    }

    // Inserts the bitmap into the media store and returns its uri
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "", "");
        return Uri.parse(path);
    }

    /**
     * Exactly one of the two menus is visible at a time, and colorsOpened tracks which one.
     */
    private void openCloseSubMenu() {
        if (colorsOpened) {
            colorsMenu.setVisibility(View.GONE);
            mainMenu.setVisibility(View.VISIBLE);
            colorsOpened = false;
        } else {
            mainMenu.setVisibility(View.GONE);
            colorsMenu.setVisibility(View.VISIBLE);
            colorsOpened = true;
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes the colour menu, then offers the unsaved-changes dialog, and only then
        // leaves. If an interstitial is shown instead, interstitialClosed finishes the activity
        // when it closes.
        if (colorsOpened) {
            openCloseSubMenu();
        } else {
            if (_ChangesMade) {
                new CustomDialog(this).show();
            } else {
                //  We leave activity

                if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this)) {
                    finish();
                }
            }
        }

    }

    /**
     * The sample size is computed with angle 0, so rotated images are measured on their stored
     * axes. The EXIF rotation is read from selectedImagePath, not from the Uri.
     */
    void readImage(Uri selectedImageUri) {
        Bitmap imgBtmp = null;

        imgBtmp = returnScaledResource(selectedImageUri, 0);

        int rotate = checkRotationAngle(selectedImagePath);

        matrix.set(resetMatrix);

        float centerX = 0;
        float centerY = 0;

        if (imgBtmp != null) {
            float imageH = imgBtmp.getHeight();
            float imageW = imgBtmp.getWidth();

            centerX = ScreenWidth / 2.f;
            centerY = ScreenHeight / 2.f;

            // When the image is smaller than the screen, these give half the image size. Example
            // on a 1080x1920 screen with a 1000x750 image: 540-40=500 and 960-585=375.
            centarW = centerX - Math.abs((ScreenWidth - imageW) / 2.f);
            centarH = centerY - Math.abs((ScreenHeight - imageH) / 2.f);
        } else {
            finish();
            return;
        }


        if (rotate != 0) {
            // createBitmap places the transformed bounds at the new bitmap's origin, so the pivot
            // does not change the rotated pixels.
            matrix.postRotate(rotate, centarW, centarH);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(imgBtmp, 0, 0, imgBtmp.getWidth(), imgBtmp.getHeight(), matrix, true);

        // Image rotated so new width and height is set, later matches take precedence
        int whichFactor = 0;
        if (rotatedBitmap.getWidth() == rotatedBitmap.getHeight()) {
            whichFactor = 1;
        }
        if (rotatedBitmap.getWidth() > ScreenWidth && rotatedBitmap.getHeight() == ScreenHeight) {
            whichFactor = 2;
        }
        if (rotatedBitmap.getWidth() <= ScreenWidth && rotatedBitmap.getHeight() == ScreenHeight) {
            whichFactor = 3;
        }
        if (rotatedBitmap.getWidth() == ScreenWidth && rotatedBitmap.getHeight() > ScreenHeight) {
            whichFactor = 4;
        }
        if (rotatedBitmap.getWidth() == ScreenWidth && rotatedBitmap.getHeight() <= ScreenHeight) {
            whichFactor = 5;
        }

        // Example: a 1000x750 result matches no case, so the default branch applies. Its width
        // does not exceed 1080 and its height does not exceed 0.847*1920=1626.24, so the factor is
        // min(1080/1000, 1626.24/750)=1.08, which gives 1080x810.
        float startScaleFactor = calculateFactor(whichFactor, rotatedBitmap);

        matrix.reset();
        matrix.postScale(startScaleFactor, startScaleFactor);

        Bitmap btmp = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);

        pictureImageView.setImageBitmap(btmp);

        currentBitmap = btmp;

        int imageHeight = btmp.getHeight();
        int imageWidth = btmp.getWidth();

        centerX = ScreenWidth / 2.f;
        centerY = ScreenHeight / 2.f;

        // Recomputed for the scaled bitmap as the offsets that centre it: 1080x810 on 1080x1920
        // gives 0 and 960-405=555, which initAll then uses for its translation.
        centarW = centerX - imageWidth / 2.f;
        centarH = centerY - imageHeight / 2.f;


        // Left at identity so that the caller starts from a clean matrix.
        matrix.reset();
    }

    /**
     * Returns 90, 180 or 270 for the three rotate orientations. Mirrored or missing orientations,
     * and files that cannot be read, give 0.
     */
    protected int checkRotationAngle(String selectedImagePath) {
        // Getting the degrees 90,180,270 of photo if its rotated
        int degree = 0;
        try {
            ExifInterface intf = new ExifInterface(selectedImagePath);
            String orientString = intf.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Variant for requestCode 0 that reads a file path directly. Its vertical centring and the
     * size checks use 0.847 of the screen height instead of the full height. Like the Uri
     * variant, it finishes the activity when decoding fails.
     */
    public void readImage() {
        Bitmap imgBtmp = null;

        int degree = 0;

        try {
            ExifInterface intf = new ExifInterface(selectedImagePath);
            String orientString = intf.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The path is wrapped as a file Uri so the shared two-pass decoder can open it through the
        // content resolver.
        Uri selectedImageUri = Uri.fromFile(new File(selectedImagePath));

        // The EXIF angle is passed on here, so a landscape image to be turned 90 or 270 degrees is
        // sampled with its axes swapped.
        imgBtmp = returnScaledResource(selectedImageUri, degree);
        if (imgBtmp == null) {
            finish();
            return;
        }

        matrix.set(resetMatrix);

        float centerX = ScreenWidth / 2.f;
        float centerY = (float) (0.847 * ScreenHeight) / 2;


        float imageW = imgBtmp.getWidth();
        float imageH = imgBtmp.getHeight();

        centerX = centerX - Math.abs((ScreenWidth - imageW) / 2.f);
        centerY = centerY - Math.abs(((float) (0.847 * ScreenHeight) - imageH) / 2.f);


        if (degree != 0) {
            matrix.postRotate(degree, centerX, centerY);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(imgBtmp, 0, 0, imgBtmp.getWidth(), imgBtmp.getHeight(), matrix, true);

        // Image rotated so new width and height is set, later matches take precedence
        int whichFactor = 0;
        if (rotatedBitmap.getWidth() == rotatedBitmap.getHeight()) {
            whichFactor = 1;
        }
        if (rotatedBitmap.getWidth() > ScreenWidth && rotatedBitmap.getHeight() == 0.847 * ScreenHeight) {
            whichFactor = 2;
        }
        if (rotatedBitmap.getWidth() <= ScreenWidth && rotatedBitmap.getHeight() == 0.847 * ScreenHeight) {
            whichFactor = 3;
        }
        if (rotatedBitmap.getWidth() == ScreenWidth && rotatedBitmap.getHeight() > 0.847 * ScreenHeight) {
            whichFactor = 4;
        }
        if (rotatedBitmap.getWidth() == ScreenWidth && rotatedBitmap.getHeight() <= 0.847 * ScreenHeight) {
            whichFactor = 5;
        }

        // The scale is worked out on the rotated size, so a portrait photo stored on its side is
        // fitted in its upright shape.
        float startScaleFactor = calculateFactor(whichFactor, rotatedBitmap);

        matrix.reset();
        matrix.postScale(startScaleFactor, startScaleFactor);
        Bitmap rotScaledBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);


        pictureImageView.setImageBitmap(rotScaledBitmap);
        currentBitmap = rotScaledBitmap;

        matrix.reset();

    }

    /**
     * Cases 1 and 2 fit the width, case 4 fits 0.847 of the screen height, and cases 3 and 5 keep
     * the size. Otherwise an image that is too wide is fitted to the width, for example 1500x1000
     * on a 1080-wide screen becomes 1080x720. An image that is only too tall is fitted to the
     * height, and a smaller image is enlarged until one side meets its limit.
     */
    private float calculateFactor(int whichFactor, Bitmap rotatedBitmap) {
        float scaleFactor = 1;

        switch (whichFactor) {
            case 1:
            case 2:
                scaleFactor = ScreenWidth / (float) rotatedBitmap.getWidth();
                break;

            case 3:
                break;

            case 4:

                scaleFactor = (float) (0.847 * ScreenHeight) / (float) rotatedBitmap.getHeight();
                break;

            case 5:

                break;

            default:

                //only wide
                if (rotatedBitmap.getWidth() > ScreenWidth) {
                    scaleFactor = ScreenWidth / (float) rotatedBitmap.getWidth();
                } else if (rotatedBitmap.getHeight() > 0.847 * ScreenHeight) {
                    scaleFactor = (float) (0.847 * ScreenHeight) / rotatedBitmap.getHeight();
                } else {
                    scaleFactor = Math.min((float) ScreenWidth / (float) rotatedBitmap.getWidth(), (float) (0.847 * ScreenHeight) / rotatedBitmap.getHeight());
                }
        }

        return scaleFactor;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 3 is the share chooser started in ShareImage. The interstitial follows whatever
        // result code comes back.
        if (requestCode == 3) {
            ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.SaveShare), this);
        }
    }

    @Override
    public void onPause() {
        // The banner follows the activity lifecycle; every call is guarded because Banner may be
        // null.
        if (Banner != null) {
            Banner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Banner != null) {
            Banner.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (Banner != null) {
            Banner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void interstitialClosed(int interstitialCode) {
        // Only an interstitial opened by back closes the editor; one shown after save or share
        // returns the user to it.
        if (interstitialCode == getResources().getInteger(R.integer.Back)) {
            finish();
        }
    }

    @Override
    public void bannerLoaded(boolean wasLoaded) {
        if (wasLoaded) {
            // Views are removed before adding the banner so that a second load does not try to add
            // the same view twice.
            if (Banner != null && BannerLayout != null) {

                BannerLayout.removeAllViews();
                BannerLayout.addView(Banner);
                BannerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
