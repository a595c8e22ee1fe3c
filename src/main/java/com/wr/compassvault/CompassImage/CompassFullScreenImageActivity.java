/*
 * Shows the files of one hidden folder full-screen in a swipeable pager and lets the user rotate,
 * share, delete, move out ("unhide") or slideshow through them. onCreate reads the folder path and
 * start position, then LoadImagesTask lists the folder off the main thread, sorts it newest first,
 * hands it to ImagePagerAdapter and calls setupPager. Hidden files carry a ".lock" suffix, which
 * is stripped for toolbar titles, share names and unhide targets. AdsManager.sharedUnlockedPaths
 * is static state that records files renamed for sharing; they are renamed back on the next
 * rotate, delete or unhide, or in onDestroy. currentPosition is kept in step with the pager and
 * chooses the item that share, delete and unhide act on.
 */
package com.wr.compassvault.CompassImage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.R;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.FolderPicker;
import com.wr.compassvault.CompassUtils.PreferenceStore;
import com.wr.compassvault.CompassUtils.StatusSaverStorage;
import com.wr.compassvault.CompassUtils.ViewPagerCustomDuration;
import com.wr.compassvault.transformers.CubeInPageTransformer;
import com.wr.compassvault.transformers.DepthPageTransformer;
import com.wr.compassvault.transformers.ParallaxPageTransformer;
import com.wr.compassvault.transformers.ZoomOutPageTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompassFullScreenImageActivity extends CompassBaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    LinearLayout bottomBar;
    ImageView rotateButton, shareButton, deleteButton, unhideButton;
    private ViewPagerCustomDuration viewPager;
    private ImagePagerAdapter adapter;
    /**
     * Index of the shown item; set from the "position" extra, then updated by pageChangeListener.
     */
    private int currentPosition;
    ArrayList<HiddenImageItem> imageItems;
    String folderPath;
    /**
     * True while slideshow steps are being posted; onBackPressed uses it to stop the slideshow
     * instead of leaving the screen.
     */
    boolean slideshowRunning = false;
    RelativeLayout rootLayout;
    /**
     * Milliseconds between slideshow steps, mapped from a stored choice in loadSettings.
     */
    int slideshowDelay;
    /**
     * Target folder for unhideCurrentImage; set by showUnhideDialog from its default, the folder
     * picker or the typed text.
     */
    private String unhideFolder;
    private EditText folderEditText;
    private PreferenceStore preferences;
    String folderName;
    /**
     * Set by stopSlideshow so that a step already posted does not advance the pager or post itself
     * again.
     */
    boolean slideshowStopped = false;
    /**
     * Created during field setup on the main thread, so posted slideshow steps run on the UI
     * thread and may touch views.
     */
    final Handler slideshowHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be found before loadSettings touches bottomBar, and the
        // load task starts last because setupPager needs viewPager, folderPath and
        // currentPosition.
        super.onCreate(savedInstanceState);
        strictModePolicy();
        requestWindowSettings();
        setContentView(R.layout.image_full_screen_view);
        initViews();
        loadSettings();
        setupClickListeners();
        new LoadImagesTask().execute();
    }

    private void setupClickListeners() {
        rotateButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        unhideButton.setOnClickListener(this);
    }

    private void requestWindowSettings() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void strictModePolicy() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    private void restoreLockedFiles() {
        // Each recorded path is the unlocked name made by shareCurrentImage; appending ".lock"
        // gives back the hidden name. The list is then cleared and nulled, so the next share
        // starts a new one.
        if (AdsManager.sharedUnlockedPaths != null && AdsManager.sharedUnlockedPaths.size() > 0) {
            for (String path : AdsManager.sharedUnlockedPaths) {
                File file = new File(path);
                String parent = file.getParent();
                String name = file.getName();
                file.renameTo(new File(parent, name + ".lock"));
            }
            AdsManager.sharedUnlockedPaths.clear();
            AdsManager.sharedUnlockedPaths = null;
        }
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        viewPager = findViewById(R.id.viewPager);
        rootLayout = findViewById(R.id.root_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        bottomBar = findViewById(R.id.bottom_bar);
        rotateButton = findViewById(R.id.iv_rotate);
        shareButton = findViewById(R.id.iv_share);
        deleteButton = findViewById(R.id.iv_delete);
        unhideButton = findViewById(R.id.iv_unhide);

    }

    private void loadSettings() {
        preferences = PreferenceStore.getInstance(this);
        // Stored choices 0 to 4 map to 2000, 4000, 6000, 8000 and 10000 ms; any other stored value
        // is used as milliseconds unchanged.
        slideshowDelay = preferences.getInt(PreferenceStore.slideShowDurKey, 0);
        if (slideshowDelay == 0) {
            slideshowDelay = 2000;
        } else if (slideshowDelay == 1) {
            slideshowDelay = 4000;
        } else if (slideshowDelay == 2) {
            slideshowDelay = 6000;
        } else if (slideshowDelay == 3) {
            slideshowDelay = 8000;
        } else if (slideshowDelay == 4) {
            slideshowDelay = 10000;
        }

        // Returning true consumes every touch on the bottom bar, so it does not pass through to
        // the pager beneath.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // getExtras() must not be null here. Without a "path" extra, the folder comes from
        // AdsManager.currentFolderPath.
        if (getIntent().getExtras().getString("path") != null) {
            folderPath = getIntent().getExtras().getString("path");
        } else {
            folderPath = AdsManager.currentFolderPath;
        }
        // The last path segment, for example "Trip" for a folder path ending in "/Trip", names the
        // default unhide folder in showUnhideDialog.
        folderName = new File(folderPath).getName();
        // pos
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // The index must fall within the loaded items, because setupPager reads adapter.items
            // at this position.
            currentPosition = incomingIntent.getIntExtra("position", 0);
        } else {
            currentPosition = 0;
        }
    }

    private void loadImagesFromFolder() {
        File folder = new File(folderPath);

        // A missing or empty folder leaves imageItems empty. Every entry is added, with no filter
        // on type, wrapped with visibility View.GONE.
        if (folder.exists()) {
            File[] files = folder.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    HiddenImageItem hiddenImageItem = new HiddenImageItem(file.getAbsolutePath(), View.GONE);
                    imageItems.add(hiddenImageItem);
                }
            }
        }
    }

    private void rotateCurrentImage() {
        // Rotation is stored on the item and steps 0 → 90 → 180 → 270 → 0. Any other value is left
        // as it is. refresh redraws the pages with the new angle.
        int rotation = adapter.items.get(viewPager.getCurrentItem()).getRotation();
        if (rotation == 0) {
            adapter.items.get(viewPager.getCurrentItem()).setRotation(90);
        } else if (rotation == 90) {
            adapter.items.get(viewPager.getCurrentItem()).setRotation(180);
        } else if (rotation == 180) {
            adapter.items.get(viewPager.getCurrentItem()).setRotation(270);
        } else if (rotation == 270) {
            adapter.items.get(viewPager.getCurrentItem()).setRotation(0);
        }
        adapter.refresh();
    }

    private void applyPageTransition() {
        // The default 1 gives the parallax transformer. Choice 0 removes the transformer and sets
        // the duration factor to 0. Values above 4 leave the pager's current setup unchanged.
        int slideAnimation = preferences.getInt(PreferenceStore.slideAnimKey, 1);
        if (slideAnimation == 0) {
            viewPager.setPageTransformer(false, null);
            viewPager.setScrollDurationFactor(0);
        } else if (slideAnimation == 1) {
            viewPager.setPageTransformer(false, new ParallaxPageTransformer());
            viewPager.setScrollDurationFactor(6);
        } else if (slideAnimation == 2) {
            viewPager.setPageTransformer(false, new CubeInPageTransformer());
            viewPager.setScrollDurationFactor(6);
        } else if (slideAnimation == 3) {
            viewPager.setPageTransformer(false, new ZoomOutPageTransformer());
            viewPager.setScrollDurationFactor(6);
        } else if (slideAnimation == 4) {
            viewPager.setPageTransformer(false, new DepthPageTransformer());
            viewPager.setScrollDurationFactor(6);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps currentPosition in step with swipes and slideshow steps, because share, unhide
            // and delete index adapter.items by it.
            currentPosition = position;
            File f = new File(adapter.items.get(position).getPath());
            String name = f.getName();
            String ext = ".lock";
            // Strips a trailing ".lock" in any letter case only when the name is longer than five
            // characters: "beach.jpg.lock" becomes "beach.jpg", and a name that is exactly ".lock"
            // is shown as is.
            if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(ext)) {
                name = name.substring(0, name.length() - 5);
            }
            toolbar.setTitle(name);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void setupPager() {
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Jumps straight to the start item without animation. The listener is added first but may
        // not fire for this jump, so the title is set below as well.
        viewPager.setCurrentItem(currentPosition, false);

        File f = new File(adapter.items.get(currentPosition).getPath());
        String name = f.getName();
        String ext = ".lock";
        if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(ext)) {
            name = name.substring(0, name.length() - 5);
        }
        toolbar.setTitle(name);

    }

    private void shareCurrentImage() {
        // The list is created on first use and holds unlocked paths until restoreLockedFiles or
        // onDestroy renames them back.
        if (AdsManager.sharedUnlockedPaths == null) {
            AdsManager.sharedUnlockedPaths = new ArrayList<String>();
        }
        String path = adapter.items.get(currentPosition).getPath();
        File source = new File(path);
        String parent = source.getParent();
        String name = source.getName();
        String ext = ".lock";
        if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(ext)) {
            name = name.substring(0, name.length() - 5);
        }
        File dest = new File(parent, name);
        // The new path is recorded before the rename, so a later restore targets it even if
        // renameTo reports failure.
        AdsManager.sharedUnlockedPaths.add(dest.getAbsolutePath());
        // The adapter item keeps its ".lock" path while the file on disk carries the plain name;
        // unhideCurrentImage allows for that by falling back to the plain name.
        source.renameTo(dest);
        Uri imageUri = Uri.fromFile(dest);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share with"));
    }

    private void startSlideshow() {
        // Drops a step still pending from an earlier run, so only one runs at a time.
        slideshowHandler.removeCallbacksAndMessages(null);
        slideshowStopped = false;
        // Runs only while the controls are shown, then hides them for the run.
        if (bottomBar.getVisibility() == View.VISIBLE) {
            if (viewPager.getCurrentItem() == adapter.items.size() - 1) {
                AdsManager.showShortToast(CompassFullScreenImageActivity.this, "last image");
            } else {
                slideshowRunning = true;
                AdsManager.showShortToast(CompassFullScreenImageActivity.this, "start");
                toolbar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                slideshowHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each step checks for the last index before moving. For example, with 5
                        // items starting at index 2 and a 2000 ms delay, the pager moves to 3 at 2
                        // s and to 4 at 4 s, and at 6 s the step sees the last index and calls
                        // stopSlideshow.
                        if (viewPager.getCurrentItem() == adapter.items.size() - 1) {
                            slideshowRunning = false;
                            slideshowHandler.removeCallbacks(this);
                            stopSlideshow();
                        } else {
                            // A step posted before stopSlideshow still runs once, but this check
                            // keeps it from moving the pager or posting the next step.
                            if (!slideshowStopped) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                slideshowHandler.postDelayed(this, slideshowDelay);
                            }
                        }
                    }
                }, slideshowDelay);
            }
        }
    }

    private void unhideCurrentImage() {
        File file = null;
        int x = 1;
        String path = adapter.items.get(currentPosition).getPath();
        File f = new File(path);
        String name = f.getName();
        String ext = ".lock";
        if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(ext)) {
            name = name.substring(0, name.length() - 5);
        }
        // mkdir creates only the last folder level; if the parent is missing, the folder is not
        // created and the move below fails into the catch blocks.
        File dest = new File(unhideFolder);
        if (!dest.exists()) {
            dest.mkdir();
        }
        String endPath = dest + "/" + name;
        file = new File(endPath);
        // Keeps the plain name if it is free, otherwise tries names prefixed with a counter: for
        // "a.jpg" it checks "a.jpg", then "1a.jpg", "2a.jpg" and so on, up to the prefix 499.
        while (x < 500) {
            if (!file.exists()) {
                break;
            } else {
                endPath = dest + "/" + x + name;
                file = new File(endPath);
            }
            x++;
        }
        try {
            File source = new File(adapter.items.get(currentPosition).getPath());
            // When the listed ".lock" file is absent, the same name without the suffix is tried,
            // which is the name shareCurrentImage renames a file to.
            if (!source.exists()) {
                String plainName = source.getName();
                if (plainName.length() > 5 && plainName.substring(plainName.length() - 5).equalsIgnoreCase(ext)) {
                    plainName = plainName.substring(0, plainName.length() - 5);
                }
                source = new File(source.getParent(), plainName);
            }
            File target = new File(endPath);
            try {
                // moveFile throws if the target exists or the move fails; the catch then tries a
                // copy-and-delete fallback. The item is removed only after one of the two
                // succeeds.
                org.apache.commons.io.FileUtils.moveFile(source, target);
                adapter.items.remove(currentPosition);
                // Asks the media scanner to index the file at its new, visible location; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(this, new String[]{endPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception e) {
                // Fallback move: copies, then deletes the source. If the copy fails, the item stays
                // in the list.
                if (!copyFileQuietly(source, target)) return;
                adapter.items.remove(currentPosition);
                MediaScannerConnection.scanFile(this, new String[]{endPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
            // Removing the last item leaves nothing to show, so the screen leaves via
            // onBackPressed; with the controls visible, that path calls finish.
            if (adapter.items.size() == 0) {
                adapter.refresh();
                onBackPressed();
            } else {
                adapter.refresh();
            }
        } catch (Exception e) {

        }
    }

    private class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        AlertDialog progressDialog;
        AlertDialog.Builder progressBuilder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reusing and clearing the list keeps items from an earlier run from being shown
            // twice.
            if (imageItems == null) {
                imageItems = new ArrayList<HiddenImageItem>();
            } else {
                imageItems.clear();
            }
            progressBuilder = new AlertDialog.Builder(CompassFullScreenImageActivity.this, R.style.ThemeDialogCustomTransparent);
            View progressView = getLayoutInflater().inflate(R.layout.progress_me, null);
            progressBuilder.setView(progressView);
            progressDialog = progressBuilder.create();
            // The dialog cannot be dismissed by the user; onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread and only fills imageItems; the adapter and views are touched
            // only in onPostExecute on the UI thread.
            loadImagesFromFolder();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }

            if (imageItems != null) {
                try {
                    if (imageItems.size() > 1) {
                        // Orders by last-modified time, newest first. For example, with h1
                        // modified at 100 and h2 at 200, the difference is 100 > 0, so 1 is
                        // returned and h1 sorts after h2.
                        Collections.sort(imageItems, new Comparator<HiddenImageItem>() {
                            @Override
                            public int compare(HiddenImageItem h1, HiddenImageItem h2) {
                                File f1 = new File(h1.getPath());
                                File f2 = new File(h2.getPath());
                                long result = f2.lastModified() - f1.lastModified();
                                if (result > 0) {
                                    return 1;
                                } else if (result == 0) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }

                // From here on, the pager and every handler read adapter.items; imageItems is
                // cleared after the handoff.
                adapter = new ImagePagerAdapter(CompassFullScreenImageActivity.this);
                adapter.setItems(imageItems);
                imageItems.clear();
                setupPager();
            }
        }
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeDialogCustom);
        builder.setMessage("sure want to delete?");
        // Add the buttons
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteCurrentImage();
            }
        });
        builder.setNegativeButton("Cancel", null);
        Dialog dialog = builder.create();
        // The dialog sits at the bottom of the screen.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clears FLAG_DIM_BEHIND and keeps every other window flag.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.show();
    }

    private void deleteCurrentImage() {
        // Deletes the file first and then removes the item at currentPosition, so both refer to
        // the same image.
        File f = new File(adapter.items.get(currentPosition).getPath());
        f.delete();
        adapter.items.remove(currentPosition);
        // The scan of the now-deleted path lets the media store drop its entry for the image.
        MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        if (adapter.items.size() == 0) {
            adapter.refresh();
            onBackPressed();
        } else {
            adapter.refresh();
        }
    }

    // Copies the source to the destination, then deletes the source
    public void copyFile(String sourcePath, String destinationPath) throws IOException {
        // Reads in 1024-byte chunks until read returns -1 at end of stream. The source is deleted
        // only after the whole copy is written, and both streams close in finally blocks even on
        // error.
        InputStream in = new FileInputStream(sourcePath);
        try {
            OutputStream out = new FileOutputStream(destinationPath);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                File fdelete = new File(sourcePath);
                fdelete.delete();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Moves a file from a source location to a destination, swallowing any error.
     *
     * @param sourceFile      The source file
     * @param destinationFile The destination file
     * @return whether the move happened
     */
    private boolean copyFileQuietly(File sourceFile, File destinationFile) {
        try {
            // Any exception from copyFile, such as a missing source or a folder that cannot be
            // written, is turned into false.
            copyFile(sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void showUnhideDialog() {
        StatusSaverStorage store = new StatusSaverStorage();
        // AdsManager.decoyMode picks the base folder.
        store.init();
        // The default target is a folder named like the hidden folder, under a base chosen by
        // AdsManager.decoyMode.
        if (AdsManager.decoyMode) {
            unhideFolder = store.getBaseDir() + "/" + folderName;
        } else {
            unhideFolder = store.getSdCardDir() + "/" + folderName;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.ThemeDialogCustom);
        dialogBuilder.setMessage("Select the folder where you want to unhide?");
        View layout = getLayoutInflater().inflate(R.layout.location_picker, null);
        folderEditText = layout.findViewById(R.id.edittext_foldername);
        ImageView browseButton = layout.findViewById(R.id.iv_browse);
        // The field's text, typed or picked, becomes unhideFolder when Unhide is pressed.
        folderEditText.setText(unhideFolder);
        // Puts the cursor at the end of the prefilled path so the user can append to it.
        folderEditText.setSelection(folderEditText.getText().toString().length());
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton("Unhide", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The text field wins over the default and the picker, so a path typed by hand is
                // used as it stands.
                unhideFolder = folderEditText.getText().toString();
                unhideCurrentImage();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", null);
        Dialog dialog = dialogBuilder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.show();
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderPicker fp = new FolderPicker();
                fp.setListener(new FolderPicker.FolderSelectedListener() {
                    @Override
                    public String onFolderSelected(String location) {
                        // An empty result from the picker keeps the current text and target.
                        if (!location.equalsIgnoreCase("")) {
                            folderEditText.setText(location);
                            folderEditText.setSelection(folderEditText.getText().toString().length());
                            unhideFolder = location;
                        }
                        return null;
                    }
                });
                fp.showFolderPicker(CompassFullScreenImageActivity.this);
            }
        });

    }

    @Override
    public void onClick(View view) {
        // Rotate, unhide and delete first rename shared files back to their ".lock" names so that
        // disk paths match the adapter's paths again; share does not, so consecutive shares build
        // up in the list.
        switch (view.getId()) {
            case R.id.iv_rotate:
                restoreLockedFiles();
                rotateCurrentImage();
                break;
            case R.id.iv_share:
                shareCurrentImage();
                break;
            case R.id.iv_unhide:
                restoreLockedFiles();
                showUnhideDialog();
                break;
            case R.id.iv_delete:
                restoreLockedFiles();
                showDeleteConfirmDialog();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_toolbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_slideshow:
                // A slideshow started on the last item would have no next item, so only a toast is
                // shown.
                if (viewPager.getCurrentItem() == adapter.items.size() - 1) {
                    AdsManager.showShortToast(this, "last image");
                } else {
                    // The transformer is applied only for slideshows; stopSlideshow later replaces
                    // it with a no-op transformer and factor 1.
                    applyPageTransition();
                    startSlideshow();
                }
                break;
        }
        // Returns true for every item, so no menu selection reaches the base class.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Renames shared files back to their hidden names before the screen goes away, as
        // restoreLockedFiles does.
        if (AdsManager.sharedUnlockedPaths != null && AdsManager.sharedUnlockedPaths.size() > 0) {
            for (String path : AdsManager.sharedUnlockedPaths) {
                File file = new File(path);
                String parent = file.getParent();
                String name = file.getName();
                file.renameTo(new File(parent, name + ".lock"));
            }
            AdsManager.sharedUnlockedPaths.clear();
            AdsManager.sharedUnlockedPaths = null;
        }
        // Drops any pending slideshow step so it cannot run against this activity's views after
        // destruction.
        slideshowHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // Back works in three stages: it stops a running slideshow, else shows hidden
            // controls, and only when the controls are visible does it finish. Any exception also
            // ends in finish.
            if (slideshowRunning) {
                stopSlideshow();
            } else {
                if (toolbar.getVisibility() == View.GONE) {
                    toggleControls();
                } else {
                    finish();
                }
            }
        } catch (Exception ex) {
            finish();
        }
    }

    public void toggleControls() {
        // A black background goes with hidden controls; the themed background goes back when they
        // are shown.
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
            rootLayout.setBackgroundColor(Color.BLACK);
            bottomBar.setVisibility(View.GONE);
        } else {
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBg));
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    public void stopSlideshow() {
        // Pending steps are not removed here; the slideshowStopped flag makes them exit on their
        // next run.
        slideshowRunning = false;
        slideshowStopped = true;
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
            }
        });
        // Factor 1 puts the pager back to its normal scroll speed after the slower factor set by
        // applyPageTransition.
        viewPager.setScrollDurationFactor(1);
        adapter.refresh();
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBg));
        toolbar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }
}
