/*
 * Shows status images and videos full screen in a swipeable pager and lets the user rotate,
 * delete, share, and save or unhide the current one. initPaths reads the "isfromsave" and
 * "position" extras and picks two source folders plus a target folderPath: either the app's hidden
 * store (decoy or normal directory pair) or two external .Statuses folders. LoadStatusesTask lists
 * both folders off the main thread, sorts the items newest first and hands them to a
 * MediaPagerAdapter. The button handlers act on pagerAdapter.items at the position field, which
 * the page listener keeps current. Hidden files carry a ".lock" suffix: a share from the store
 * strips it temporarily and records the path in AdsManager.sharedUnlockedPaths, and
 * restoreHiddenFiles renames those paths back before rotate, delete and save.
 */
package com.wr.compassvault.CompassStatusSaver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.FolderPicker;
import com.wr.compassvault.CompassUtils.StatusSaverStorage;
import com.wr.compassvault.CompassUtils.VaultDirectories;
import com.wr.compassvault.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompassStatusSaverFullScreenActivity extends CompassBaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    MediaPagerAdapter pagerAdapter;
    ImageView rotateButton;
    ImageView deleteButton;
    ImageView shareButton;
    ImageView saveButton;
    /**
     * Filled by loadStatuses on the background thread, then passed to the adapter in
     * onPostExecute.
     */
    ArrayList<StatusItem> statusList;
    /**
     * Index of the page on screen: it comes from the intent, is updated by onPageSelected, and is
     * read by save, share, delete and unhide.
     */
    int position;

    /**
     * True when opened from the saved store. Items may then end in ".lock", the save button opens
     * the unhide dialog, and share unlocks the file first.
     */
    boolean isFromSave;
    /**
     * Target folder: saveStatus copies into it, and it is the default unhide destination, which
     * the folder picker can replace.
     */
    String folderPath;
    EditText folderEdit;
    VaultDirectories storageHelper;
    /**
     * sourceDir and secondSourceDir are the two folders loadStatuses reads; items from both are
     * combined into one list.
     */
    String sourceDir;
    String secondSourceDir;
    StatusSaverStorage statusHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the tab activity, an empty VmPolicy replaces the process policy, so the
        // Uri.fromFile shares below are not flagged.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.compass_activity_status_saver_full);
        initViews();
        initPaths();
        setClickListeners();
        // Loading must come after initPaths, because the task reads sourceDir, secondSourceDir and
        // isFromSave.
        new LoadStatusesTask().execute();
    }

    private void setClickListeners() {
        rotateButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void setupViewPager() {
        // Keeps one page alive on each side of the current one, which limits how many media views
        // exist at once.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A visible play icon marks a video. The rotate button is hidden for videos and
                // shown for images.
                if (pagerAdapter.items.get(position).getPlayVisibility() == View.VISIBLE)
                    rotateButton.setVisibility(View.GONE);
                else
                    rotateButton.setVisibility(View.VISIBLE);
                // Keeps the field in step with the pager, because most action methods read
                // position rather than the pager's current item.
                CompassStatusSaverFullScreenActivity.this.position = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Jumps to the intent's page without animation. The rotate button is set directly below
        // because no page change is reported when the start page is already current, e.g. position
        // 0.
        viewPager.setCurrentItem(position, false);
        if (pagerAdapter.items.get(position).getPlayVisibility() == View.VISIBLE)
            rotateButton.setVisibility(View.GONE);
        else
            rotateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the background thread and appends to statusList. The type is judged by how the name
     * ends: "mp4" gives a video item with the play icon visible, "jpg" gives an image, and any
     * other file is dropped. In store mode a trailing ".lock" in any case is cut off for the test
     * only, so "a.jpg.lock" tests as "a.jpg", but the item keeps the full locked path.
     */
    private void loadStatuses() {
        File folder = new File(sourceDir);
        if (folder.exists()) {
            File[] statusFiles = folder.listFiles();
            if (statusFiles != null && statusFiles.length > 0) {
                for (int i = 0; i < statusFiles.length; i++) {
                    String fileName = statusFiles[i].getAbsolutePath();
                    // Empty files (length 0) are skipped before any type test.
                    if (((int) statusFiles[i].length()) <= 0)
                        continue;
                    if (isFromSave) {
                        if (fileName.length() > 5 && fileName.substring(fileName.length() - 5).equalsIgnoreCase(".lock"))
                            fileName = fileName.substring(0, fileName.length() - 5);
                        if (fileName.endsWith("mp4"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.VISIBLE));
                        else if (fileName.endsWith("jpg"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.GONE));
                    } else {
                        if (fileName.endsWith("mp4"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.VISIBLE));
                        else if (fileName.endsWith("jpg"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.GONE));
                    }
                }
            }
        }

        // The second folder gets the same treatment and its items are appended after the first
        // folder's; the sort in onPostExecute fixes the final order.
        File folder2 = new File(secondSourceDir);
        if (folder2.exists()) {
            File[] statusFiles = folder2.listFiles();
            if (statusFiles != null && statusFiles.length > 0) {
                for (int i = 0; i < statusFiles.length; i++) {
                    String fileName = statusFiles[i].getAbsolutePath();
                    if (((int) statusFiles[i].length()) <= 0)
                        continue;
                    if (isFromSave) {
                        if (fileName.length() > 5 && fileName.substring(fileName.length() - 5).equalsIgnoreCase(".lock"))
                            fileName = fileName.substring(0, fileName.length() - 5);
                        if (fileName.endsWith("mp4"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.VISIBLE));
                        else if (fileName.endsWith("jpg"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.GONE));
                    } else {
                        if (fileName.endsWith("mp4"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.VISIBLE));
                        else if (fileName.endsWith("jpg"))
                            statusList.add(new StatusItem(statusFiles[i].getAbsolutePath(), View.GONE, View.GONE));
                    }
                }
            }
        }
    }

    /**
     * onPreExecute runs on the UI thread, shows a progress dialog that cannot be cancelled, and
     * prepares an empty statusList. doInBackground then fills the list. onPostExecute runs back on
     * the UI thread, dismisses the dialog and builds the pager.
     */
    private class LoadStatusesTask extends AsyncTask<Void, Void, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            loadStatuses();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogBuilder = new AlertDialog.Builder(CompassStatusSaverFullScreenActivity.this, R.style.TransparentDialogTheme);
            View layoutView = getLayoutInflater().inflate(R.layout.compass_dialog_progress_view, null);
            dialogBuilder.setView(layoutView);
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
            // A list left from an earlier run is cleared so items are not duplicated.
            if (statusList == null) {
                statusList = new ArrayList<>();
            } else {
                statusList.clear();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Any exception from dismissing is ignored so the pager is still set up.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception exception) {
            }

            if (statusList != null) {
                try {
                    if (statusList.size() > 1) {
                        // Newest files first
                        Collections.sort(statusList, new Comparator<StatusItem>() {
                            @Override
                            public int compare(StatusItem a, StatusItem b) {
                                if (a == null || b == null)
                                    return -1;
                                File f1 = new File(a.getPath());
                                File f2 = new File(b.getPath());
                                // Example: a modified at 1000 and b at 2000 gives diff 1000 > 0,
                                // so compare returns 1 and b sorts first. Mapping the long
                                // difference to its sign avoids casting it to int.
                                long diff = f2.lastModified() - f1.lastModified();
                                if (diff > 0)
                                    return 1;
                                else if (diff == 0)
                                    return 0;
                                else
                                    return -1;
                            }
                        });
                    }
                } catch (Exception exception) {
                }
                // The adapter exists only after loading, so setupViewPager and every button
                // handler depend on this step having run.
                pagerAdapter = new MediaPagerAdapter(CompassStatusSaverFullScreenActivity.this);
                pagerAdapter.setItems(statusList);
                statusList.clear();
                setupViewPager();
            }

        }
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewPagerFull);
        rotateButton = findViewById(R.id.btn_rotate);
        deleteButton = findViewById(R.id.btn_delete);
        shareButton = findViewById(R.id.btn_share);
        saveButton = findViewById(R.id.btn_save_image);
    }

    private void initPaths() {
        statusHelper = new StatusSaverStorage();
        storageHelper = new VaultDirectories(this);
        Intent myIntent = getIntent();
        if (myIntent != null) {
            // The extras choose the mode and the starting page. With no intent, the viewer opens
            // the external .Statuses folders at page 0.
            isFromSave = myIntent.getBooleanExtra("isfromsave", false);
            position = myIntent.getIntExtra("position", 0);
        } else {
            isFromSave = false;
            position = 0;
        }
        if (isFromSave) {
            // createStatusSaverDir is called before the store path is read into folderPath, the
            // default unhide destination.
            statusHelper.createStatusSaverDir();
            folderPath = statusHelper.getStatusSaverDir();
            // When decoyMode is set, the Fake directory pair is read instead of the StatusSaver
            // pair.
            if (AdsManager.decoyMode) {
                sourceDir = storageHelper.getFakeStatusDir();
                secondSourceDir = storageHelper.getMizzFakeStatusDir();
            } else {
                sourceDir = storageHelper.getStatusSaverDir();
                secondSourceDir = storageHelper.getMizzStatusSaverDir();
            }
            // In store mode the save button shows a share icon, but onClick sends it to the unhide
            // folder dialog.
            saveButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share));
        } else {
            // If ".AudioManagerMizz" exists on external storage, saves go to the Mizz directory;
            // otherwise they go to the plain one. In both cases decoyMode picks the fake or the
            // normal variant.
            File multiDir = new File(Environment.getExternalStorageDirectory() + "/.AudioManagerMizz");
            if (multiDir.exists()) {
                if (AdsManager.decoyMode) {
                    folderPath = storageHelper.getMizzFakeStatusDir();
                } else {
                    folderPath = storageHelper.getMizzStatusSaverDir();
                }
            } else {
                if (AdsManager.decoyMode) {
                    folderPath = storageHelper.getFakeStatusDir();
                } else {
                    folderPath = storageHelper.getStatusSaverDir();
                }
            }
            // Two external .Statuses folders are read, and loadStatuses skips one that does not
            // exist.
            sourceDir = Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses";
            secondSourceDir = Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
        }
    }

    @Override
    public void onClick(View v) {
        // Rotate, delete and save first call restoreHiddenFiles, so a file unlocked by an earlier
        // share is locked again before they act. Share does not, so the unlocked name stays in
        // place while the chosen app reads it.
        switch (v.getId()) {
            case R.id.btn_rotate:
                restoreHiddenFiles();
                rotateImage();
                break;
            case R.id.btn_delete:
                restoreHiddenFiles();
                showDeleteDialog();
                break;
            case R.id.btn_share:
                if (isFromSave)
                    unhideAndShare();
                else
                    shareStatus();
                break;
            case R.id.btn_save_image:
                restoreHiddenFiles();
                if (isFromSave)
                    showFolderPicker();
                else
                    saveStatus();
                break;
        }
    }

    private void rotateImage() {
        // Rotation steps 0 → 90 → 180 → 270 → 0, and any other stored value is left unchanged. The
        // adapter is then notified so it can apply the new angle.
        int currentRotation = pagerAdapter.items.get(viewPager.getCurrentItem()).getRotation();
        if (currentRotation == 0)
            pagerAdapter.items.get(viewPager.getCurrentItem()).setRotation(90);
        else if (currentRotation == 90)
            pagerAdapter.items.get(viewPager.getCurrentItem()).setRotation(180);
        else if (currentRotation == 180)
            pagerAdapter.items.get(viewPager.getCurrentItem()).setRotation(270);
        else if (currentRotation == 270)
            pagerAdapter.items.get(viewPager.getCurrentItem()).setRotation(0);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the current status into folderPath under its name plus ".lock", e.g. "x.jpg" becomes
     * "x.jpg.lock", so the copy is hidden in the store. An existing target is never overwritten;
     * it only produces the "Already saved" toast.
     */
    private void saveStatus() {
        String inpath = pagerAdapter.items.get(position).getPath();
        File sourceFile = new File(inpath);
        String fileName = sourceFile.getName();
        // new File(folderPath) is concatenated through its toString, which yields the path text.
        String destination = new File(folderPath) + "/" + fileName + ".lock";
        File targetFile = new File(destination);
        if (!targetFile.exists()) {
            try {
                // If this throws IOException, copyFileSafely is tried. If that fails too, nothing
                // is scanned and no success toast shows.
                org.apache.commons.io.FileUtils.copyFile(sourceFile, targetFile);
                // The scan reports the new file to the media store, and the completion callback
                // does nothing.
                MediaScannerConnection.scanFile(this, new String[]{destination}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                Toast.makeText(CompassStatusSaverFullScreenActivity.this, "Saved successfully", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                if (!copyFileSafely(sourceFile, targetFile))
                    return;
                MediaScannerConnection.scanFile(this, new String[]{destination}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                Toast.makeText(CompassStatusSaverFullScreenActivity.this, "Saved successfully", Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(CompassStatusSaverFullScreenActivity.this, "Already saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Any exception is swallowed; the result tells callers whether the move happened.
     */
    private boolean moveFileSafely(File sourceFile, File targetFile) {
        try {
            moveFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any exception is swallowed; the result tells callers whether the copy happened.
     */
    private boolean copyFileSafely(File sourceFile, File targetFile) {
        try {
            copyFile(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage("sure want to delete?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, the file at position is deleted, its path is rescanned so the media
                // store drops it, and the item is removed from the adapter list.
                File file = new File(pagerAdapter.items.get(position).getPath());
                file.delete();
                String fileToScan = file.getAbsolutePath();
                MediaScannerConnection.scanFile(CompassStatusSaverFullScreenActivity.this, new String[]{fileToScan}, new String[]{"image/jpeg"}, null);
                pagerAdapter.items.remove(position);
                pagerAdapter.notifyDataSetChanged();
                // When the last item is gone, the viewer finishes through onBackPressed.
                if (pagerAdapter.items.size() == 0)
                    onBackPressed();
            }
        });
        builder.setNegativeButton("Cancel", null);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        // &= ~ clears the dim-behind bit and keeps every other window flag.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Streams the data in 1024-byte chunks, and the loop stops once read returns 0 or -1. The
     * nested finally blocks close the output before the input, and the input is still closed if
     * opening the output throws.
     */
    public void copyFile(String inFilePath, String outFilePath) throws IOException {
        InputStream inStream = new FileInputStream(inFilePath);
        try {
            OutputStream outStream = new FileOutputStream(outFilePath);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * Uses the same chunked copy as copyFile, then deletes the source after the last chunk is
     * written. If reading or writing throws, the delete is never reached and the source stays in
     * place.
     */
    public void moveFile(String inFilePath, String outFilePath) throws IOException {
        InputStream inStream = new FileInputStream(inFilePath);
        try {
            OutputStream outStream = new FileOutputStream(outFilePath);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, length);
                }
                File file = new File(inFilePath);
                file.delete();
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    private void shareStatus() {
        Uri imageUri = Uri.fromFile(new File(pagerAdapter.items.get(position).getPath()));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        if (pagerAdapter.items.get(position).getPlayVisibility() == View.VISIBLE) {
            shareIntent.setType("video/*");
        } else {
            shareIntent.setType("image/*");
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share with"));
    }

    // Temporarily removes the ".lock" suffix so the file can be shared; re-locked later
    private void unhideAndShare() {
        // The shared list is created on first use; restoreHiddenFiles and the tab activity's
        // onDestroy set it back to null after re-locking.
        if (AdsManager.sharedUnlockedPaths == null) {
            AdsManager.sharedUnlockedPaths = new ArrayList<>();
        }
        String inpath = pagerAdapter.items.get(position).getPath();
        File sourceFile = new File(inpath);
        String parentFile = sourceFile.getParent();
        String name = sourceFile.getName();
        // For example, "clip.mp4.lock" becomes "clip.mp4" in the same folder. The unlocked path is
        // recorded before the rename so a later re-lock can append ".lock" to it.
        if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
            name = name.substring(0, name.length() - 5);
        }
        File targetFile = new File(parentFile, name);
        AdsManager.sharedUnlockedPaths.add(targetFile.getAbsolutePath());
        sourceFile.renameTo(targetFile);
        Uri uri = Uri.fromFile(targetFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (pagerAdapter.items.get(position).getPlayVisibility() == View.VISIBLE) {
            shareIntent.setType("video/*");
        } else {
            shareIntent.setType("image/*");
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share with"));
    }

    private void showFolderPicker() {
        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.compass_create_or_update_folder, null);
        folderEdit = dialogView.findViewById(R.id.folder_name);
        ImageView openFolderBtn = dialogView.findViewById(R.id.open_folder_btn);
        // The field starts with folderPath and the cursor is placed at the end. unhideToFolder
        // reads folderPath itself, which only the picker callback below changes.
        folderEdit.setText(folderPath);
        folderEdit.setSelection(folderEdit.getText().toString().length());
        alert_dialog.setView(dialogView);
        alert_dialog.setMessage("Select the folder where you want to unhide?");
        // Confirming runs unhideToFolder with whatever folderPath holds at that moment.
        alert_dialog.setPositiveButton("Unhide", (dialog, id) -> unhideToFolder());
        alert_dialog.setNegativeButton("cancel", null);

        // The folder button opens FolderPicker, and its callback writes the chosen path to both
        // the text field and folderPath.
        openFolderBtn.setOnClickListener(v -> {
            FolderPicker folderPicker = new FolderPicker();
            folderPicker.setListener(new FolderPicker.FolderSelectedListener() {
                @Override
                public String onFolderSelected(String path) {
                    // An empty selection leaves both the field and folderPath as they were.
                    if (!path.equalsIgnoreCase("")) {
                        folderEdit.setText(path);
                        folderEdit.setSelection(folderEdit.getText().toString().length());
                        folderPath = path;
                    }
                    return null;
                }
            });
            folderPicker.showFolderPicker(CompassStatusSaverFullScreenActivity.this);
        });


        Dialog UpdateDialog = alert_dialog.create();
        Window window2 = UpdateDialog.getWindow();
        WindowManager.LayoutParams lp = window2.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        // As in the delete dialog, the dialog is anchored to the bottom and only the dim-behind
        // flag is cleared.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window2.setAttributes(lp);
        UpdateDialog.show();
    }

    /**
     * Moves the current hidden item out of the store into folderPath under its unlocked name, then
     * drops it from the pager.
     */
    private void unhideToFolder() {
        String inpath = pagerAdapter.items.get(position).getPath();
        File sourceFile = new File(inpath);
        String name = sourceFile.getName();
        if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
            name = name.substring(0, name.length() - 5);
        }
        File folder = new File(folderPath);
        String outpath = folder + "/" + name;
        // Find a free name by prefixing a counter
        int i = 1;
        while (i < 500) {
            if (!new File(outpath).exists()) {
                break;
            }
            // Example: if "a.jpg" is taken, "1a.jpg" is tried, then "2a.jpg", and so on. The loop
            // ends after setting "499" + name without testing whether that name exists.
            outpath = folder + "/" + i + name;
            i++;
        }
        try {
            File source = new File(pagerAdapter.items.get(position).getPath());
            // If the locked path is gone, the unlocked name in the same folder is used, which
            // covers a file still renamed by a share.
            if (!source.exists()) {
                source = new File(source.getParent(), name);
            }
            File targetFile = new File(outpath);
            try {
                // If this throws, moveFileSafely is tried. The item is removed from the list only
                // when one of them moved the file.
                org.apache.commons.io.FileUtils.moveFile(source, targetFile);
                pagerAdapter.items.remove(position);
                pagerAdapter.notifyDataSetChanged();
                MediaScannerConnection.scanFile(this, new String[]{outpath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                if (!moveFileSafely(source, targetFile))
                    return;
                pagerAdapter.items.remove(position);
                pagerAdapter.notifyDataSetChanged();
                MediaScannerConnection.scanFile(this, new String[]{outpath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
            // As after a delete, an empty list closes the viewer. Any exception in this block is
            // swallowed and leaves the list as it was.
            if (pagerAdapter.items.size() == 0)
                onBackPressed();
        } catch (Exception ex) {
        }
    }

    // Re-locks files that were temporarily unlocked for sharing
    private void restoreHiddenFiles() {
        // Works the same way as the tab activity's onDestroy: each recorded unlocked path gets
        // ".lock" appended, then the shared list is cleared and set to null so the next share
        // starts a fresh list.
        if (AdsManager.sharedUnlockedPaths != null) {
            if (AdsManager.sharedUnlockedPaths.size() > 0) {
                for (String str : AdsManager.sharedUnlockedPaths) {
                    File file = new File(str);
                    String parent = file.getParent();
                    String name = file.getName();
                    file.renameTo(new File(parent, name + ".lock"));
                }
                AdsManager.sharedUnlockedPaths.clear();
                AdsManager.sharedUnlockedPaths = null;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back only finishes this viewer. Re-locking shared files is left to restoreHiddenFiles
        // and the tab activity's onDestroy.
        this.finish();
    }

}
