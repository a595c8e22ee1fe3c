/*
 * Shows the saved status images and videos from two vault folders in a grid, and lets the user
 * select them to move elsewhere, delete or share. onCreateView binds the views and then calls
 * initData, which picks the folders and starts LoadTask; LoadTask lists the files on a worker
 * thread, sorts them newest first and builds the adapter. Later reloads go through refreshList on
 * the main thread. Selection lives in each StatusItem's check visibility together with
 * selectedCount and selectionMode, which grid taps, select-all and back handling keep in step, and
 * which SaveTask, DeleteTask and share read.
 */
package com.wr.compassvault.CompassStatusSaver;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatusSaverFragment2 extends Fragment implements View.OnClickListener {

    /**
     * Every grid cell and every batch task reads this list, and an item counts as selected when
     * its check visibility is View.VISIBLE. initData replaces the list; refreshList clears it and
     * refills it in place.
     */
    ArrayList<StatusItem> items;
    /**
     * Null from initData until LoadTask's setupRecycler creates it. onResume and
     * setUserVisibleHint test it before calling refreshList, which calls notifyDataSetChanged on
     * it.
     */
    GridAdapter adapter;
    /**
     * statusDir and secondStatusDir are the two folders that get listed. saveDir is where SaveTask
     * moves files: it starts as the storage helper's folder and is replaced by a folder picked in
     * the unhide dialog.
     */
    String statusDir, secondStatusDir, saveDir;
    /**
     * needsRefresh asks the next onResume to reload the list. selectionMode makes a plain tap
     * toggle a check instead of opening the full-screen view.
     */
    boolean needsRefresh, selectionMode;

    /**
     * Target paths of the files moved by the current SaveTask, collected for scanMedia and emptied
     * after each scan.
     */
    List<String> scannedPaths;

    /**
     * Kept equal to the number of items whose check is visible. Both task dialogs use it as the
     * progress maximum and as the percentage divisor, and share uses it to pick its branch.
     */
    int selectedCount = 0;

    /**
     * Set to show saveDir or a picked folder; its text is read only to put the cursor at the end.
     */
    private EditText folderInput;
    VaultDirectories vaultDirectories;
    StatusSaverStorage statusSaverStorage;

    /**
     * Shown when a long press checks an item, and hidden when the selection empties, on back, or
     * on any reload.
     */
    LinearLayout bottomBar;

    ImageView deleteButton;

    ImageView selectAllButton;

    ImageView shareButton;

    ImageView unhideButton;
    RecyclerView recyclerView;
    TextView emptyText;

    /**
     * Moves every checked item into saveDir, dropping a ".lock" suffix from the name, behind a
     * progress dialog the user cannot cancel. onPreExecute, onProgressUpdate and onPostExecute run
     * on the main thread and doInBackground on a worker thread; all of them read the fragment's
     * items and selectedCount directly.
     */
    public class SaveTask extends AsyncTask<Void, String, Void> {

        AlertDialog.Builder builder;

        AlertDialog dialog;

        TextView countText;

        TextView percentText;

        ProgressBar progressBar;

        public SaveTask() {
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // Counts only the items whose move finished without an exception.
            int movedCount = 0;
            for (int i = 0; i < StatusSaverFragment2.this.items.size(); i++) {
                if (StatusSaverFragment2.this.items.get(i).getCheckVisibility() == View.VISIBLE) {
                    String name = new File(StatusSaverFragment2.this.items.get(i).getPath()).getName();
                    // Example: "x.jpg.lock" is 10 characters long and ends in ".lock" in any case,
                    // so it becomes "x.jpg". A name that is exactly ".lock" (5 characters) is kept
                    // as is.
                    if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
                        name = name.substring(0, name.length() - 5);
                    }
                    // The target keeps the plain name in saveDir, so two sources with the same
                    // plain name meet at the same target path.
                    String targetPath = StatusSaverFragment2.this.saveDir + "/" + name;
                    File source = new File(StatusSaverFragment2.this.items.get(i).getPath());
                    File target = new File(targetPath);
                    try {
                        // Apache Commons IO moveFile renames the file, or copies it and deletes
                        // the source. It throws an IOException, including when the target already
                        // exists, and that sends the item to the byte-copy fallback below.
                        org.apache.commons.io.FileUtils.moveFile(source, target);
                    } catch (IOException e2) {
                        // The fallback copies the bytes and then deletes the source, so on this
                        // path the item leaves its folder. If it fails too, the item is neither
                        // queued for scanning nor counted, and the loop goes on with the next one.
                        if (!StatusSaverFragment2.this.tryMoveFile(source, target)) {
                            continue;
                        }
                    }
                    // Reached only after one of the two moves returned normally, so only files
                    // that now exist at targetPath are scanned.
                    StatusSaverFragment2.this.scannedPaths.add(targetPath);
                    movedCount++;
                    // Progress counts moved selected items, not list indexes. It runs from 1 to
                    // selectedCount as long as the count matches the marked items and all move.
                    publishProgress(movedCount + "");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The steps below run in a fixed order: dismiss the dialog, scan, then reload.
            super.onPostExecute(result);
            try {
                // The dismiss is guarded and any exception from it is swallowed, so a dialog that
                // is already gone does not stop the reload below.
                AlertDialog shownDialog = this.dialog;
                if (shownDialog != null && shownDialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch (Exception unused) {
            }
            // scanMedia must run here, before anything else touches scannedPaths. It consumes the
            // paths that doInBackground filled and then clears them.
            StatusSaverFragment2.this.scanMedia();
            StatusSaverFragment2.this.selectedCount = 0;
            // refreshList lists statusDir and secondStatusDir again, so the moved items drop out
            // of the grid; it also clears selectionMode.
            StatusSaverFragment2.this.refreshList();
            StatusSaverFragment2.this.hideBottomBar();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                // values[0] is the moved count sent as text, parsed back here for the bar and both
                // labels.
                this.progressBar.setProgress(Integer.parseInt(values[0]));
                this.countText.setText(values[0] + "/" + StatusSaverFragment2.this.selectedCount);
                // Example: 3 moved with selectedCount 4 gives 300 / 4 = 75%. If selectedCount is 0
                // the division throws and the catch leaves the labels as they were.
                int percent = (Integer.parseInt(values[0]) * 100) / StatusSaverFragment2.this.selectedCount;
                this.percentText.setText(percent + "%");
            } catch (Exception unused) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // scannedPaths stays null until the first save. It is reset here so that only this
            // run's targets get scanned.
            if (StatusSaverFragment2.this.scannedPaths == null) {
                StatusSaverFragment2.this.scannedPaths = new ArrayList<>();
            } else {
                StatusSaverFragment2.this.scannedPaths.clear();
            }
            AlertDialog.Builder newBuilder = new AlertDialog.Builder(StatusSaverFragment2.this.getActivity());
            this.builder = newBuilder;
            newBuilder.setTitle("Saving...");
            this.builder.setMessage("Please wait..");
            // layout_progress supplies the bar and two labels: "moved/total" and the percentage.
            View viewInflate = StatusSaverFragment2.this.getLayoutInflater().inflate(R.layout.layout_progress, null);
            this.builder.setView(viewInflate);
            this.progressBar = viewInflate.findViewById(R.id.progress_bar);
            this.countText = viewInflate.findViewById(R.id.first_text);
            this.percentText = viewInflate.findViewById(R.id.second_text);
            this.countText.setText("0/" + StatusSaverFragment2.this.selectedCount);
            this.percentText.setText("0%");
            // selectedCount is read once here as the bar maximum, while doInBackground counts from
            // the check marks. The bar only fills when the two agree.
            this.progressBar.setMax(StatusSaverFragment2.this.selectedCount);
            AlertDialog newDialog = this.builder.create();
            this.dialog = newDialog;
            // Because the dialog cannot be cancelled, it stays up until onPostExecute dismisses
            // it.
            newDialog.setCancelable(false);
            this.dialog.show();
        }
    }

    /**
     * Deletes every checked file on a worker thread, using the same progress dialog layout as
     * SaveTask, and then reloads the list.
     */
    private class DeleteTask extends AsyncTask<Void, String, Void> {

        AlertDialog.Builder builder;

        AlertDialog dialog;

        TextView countText;

        TextView percentText;

        ProgressBar progressBar;

        private DeleteTask() {
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            int deletedCount = 0;
            for (int i = 0; i < StatusSaverFragment2.this.items.size(); i++) {
                if (StatusSaverFragment2.this.items.get(i).getCheckVisibility() == View.VISIBLE) {
                    // Every checked item advances the count, whatever delete returns. Progress
                    // therefore tracks items visited, not files removed.
                    new File(StatusSaverFragment2.this.items.get(i).getPath()).delete();
                    deletedCount++;
                    publishProgress(deletedCount + "");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                AlertDialog shownDialog = this.dialog;
                if (shownDialog != null && shownDialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch (Exception unused) {
            }
            // refreshList reloads from disk and also zeroes selectedCount, clears selectionMode
            // and hides the bar, so no separate reset is needed here.
            StatusSaverFragment2.this.refreshList();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                this.progressBar.setProgress(Integer.parseInt(values[0]));
                this.countText.setText(values[0] + "/" + StatusSaverFragment2.this.selectedCount);
                // Example: 2 of 8 gives 200 / 8 = 25%. With selectedCount 0 the catch swallows the
                // division error.
                int percent = (Integer.parseInt(values[0]) * 100) / StatusSaverFragment2.this.selectedCount;
                this.percentText.setText(percent + "%");
            } catch (Exception unused) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AlertDialog.Builder newBuilder = new AlertDialog.Builder(StatusSaverFragment2.this.getActivity());
            this.builder = newBuilder;
            newBuilder.setTitle("Deleting...");
            this.builder.setMessage("Please wait..");
            View viewInflate = StatusSaverFragment2.this.getLayoutInflater().inflate(R.layout.layout_progress, null);
            this.builder.setView(viewInflate);
            this.progressBar = viewInflate.findViewById(R.id.progress_bar);
            this.countText = viewInflate.findViewById(R.id.first_text);
            this.percentText = viewInflate.findViewById(R.id.second_text);
            this.countText.setText("0/" + StatusSaverFragment2.this.selectedCount);
            this.percentText.setText("0%");
            // The maximum is taken from selectedCount at start, the same as in SaveTask.
            this.progressBar.setMax(StatusSaverFragment2.this.selectedCount);
            AlertDialog newDialog = this.builder.create();
            this.dialog = newDialog;
            newDialog.setCancelable(false);
            this.dialog.show();
        }
    }

    /**
     * Clears every check and zeroes selectedCount, but leaves selectionMode and the bottom bar
     * alone. onBackPressed resets those itself; the select-all toggle leaves selection mode on.
     */
    private void deselectAll() {
        for (int i2 = 0; i2 < this.items.size(); i2++) {
            this.items.get(i2).setCheckVisibility(View.GONE);
        }
        this.selectedCount = 0;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Sets selectedCount to the list size, so it is 0 for an empty list. The bottom bar is not
     * shown from here.
     */
    private void selectAll() {
        for (int i2 = 0; i2 < this.items.size(); i2++) {
            this.items.get(i2).setCheckVisibility(View.VISIBLE);
        }
        this.selectedCount = this.items.size();
        this.adapter.notifyDataSetChanged();
        this.selectionMode = true;
    }

    /**
     * SaveTask's fallback move. Any exception from moveFile becomes false, which tells the caller
     * to skip the item.
     */
    private boolean tryMoveFile(File source, File target) {
        try {
            moveFile(source.getAbsolutePath(), target.getAbsolutePath());
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    private void hideBottomBar() {
        // 8 is View.GONE.
        this.bottomBar.setVisibility(8);
    }

    /**
     * The directories depend on AdsManager.decoyMode at the time this runs. loadFiles keeps using
     * these fields until initData runs again.
     */
    private void initData() {
        // A new list for LoadTask to fill; the old list, if any, is dropped along with its
        // selection.
        this.items = new ArrayList<>();
        // A rebuilt view loads afresh: no reload may run until its LoadTask makes an adapter.
        this.adapter = null;
        VaultDirectories directories = new VaultDirectories(getActivity());
        this.vaultDirectories = directories;
        if (AdsManager.decoyMode) {
            this.statusDir = directories.getFakeStatusDir();
        } else {
            this.statusDir = directories.getStatusSaverDir();
        }
        if (AdsManager.decoyMode) {
            this.secondStatusDir = this.vaultDirectories.getMizzFakeStatusDir();
        } else {
            this.secondStatusDir = this.vaultDirectories.getMizzStatusSaverDir();
        }
        StatusSaverStorage storage = new StatusSaverStorage();
        this.statusSaverStorage = storage;
        storage.createStatusSaverDir();
        this.saveDir = this.statusSaverStorage.getStatusSaverDir();
        // Until this task finishes, adapter stays null, so onResume and setUserVisibleHint skip
        // their reloads.
        new LoadTask().execute(new Void[0]);
    }

    private void initListeners() {
        // All four buttons share onClick, which dispatches on the view id.
        this.deleteButton.setOnClickListener(this);
        this.unhideButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.selectAllButton.setOnClickListener(this);
    }

    // Hidden files may carry a ".lock" suffix; the media type is read from the name without it.
    private void loadFiles() {
        // Only appends to items. refreshList clears the list first, and initData hands in a new
        // one.
        File firstDir = new File(this.statusDir);
        File secondDir = new File(this.secondStatusDir);
        if (firstDir.exists()) {
            File[] files = firstDir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read; the guard
            // covers both cases.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    String plainPath = files[i].getAbsolutePath();
                    String absolutePath = files[i].getAbsolutePath();
                    // The suffix is stripped only to decide the type. The item keeps absolutePath
                    // with ".lock", so later moves, deletes and renames act on the real file.
                    if (plainPath.length() > 5 && plainPath.substring(plainPath.length() - 5).equalsIgnoreCase(".lock")) {
                        plainPath = plainPath.substring(0, plainPath.length() - 5);
                    }
                    // Zero-length files are left out of the grid.
                    if (((int) files[i].length()) > 0) {
                        // The match is on the path's ending, case-sensitive and without a dot.
                        // "clip.mp4.lock" becomes "clip.mp4" and matches; "CLIP.MP4" does not.
                        // Names matching neither are skipped.
                        if (plainPath.endsWith("mp4")) {
                            // mp4 and jpg items differ only in the third argument, 0
                            // (View.VISIBLE) here and 8 (View.GONE) for jpg; both get 8 as the
                            // second.
                            this.items.add(new StatusItem(absolutePath, 8, 0));
                        } else if (plainPath.endsWith("jpg")) {
                            this.items.add(new StatusItem(absolutePath, 8, 8));
                        }
                    }
                }
            }
        }
        if (secondDir.exists()) {
            File[] secondFiles = secondDir.listFiles();
            // Returning early is harmless because the second folder is the last step of the load.
            if (secondFiles == null || secondFiles.length <= 0) {
                return;
            }
            for (int i = 0; i < secondFiles.length; i++) {
                String plainPath = secondFiles[i].getAbsolutePath();
                String absolutePath = secondFiles[i].getAbsolutePath();
                if (plainPath.length() > 5 && plainPath.substring(plainPath.length() - 5).equalsIgnoreCase(".lock")) {
                    plainPath = plainPath.substring(0, plainPath.length() - 5);
                }
                if (((int) secondFiles[i].length()) > 0) {
                    if (plainPath.endsWith("mp4")) {
                        this.items.add(new StatusItem(absolutePath, 8, 0));
                    } else if (plainPath.endsWith("jpg")) {
                        this.items.add(new StatusItem(absolutePath, 8, 8));
                    }
                }
            }
        }
    }

    private void refreshList() {
        // Runs on the calling thread, unlike LoadTask, so both folders are listed synchronously
        // here.
        this.items.clear();
        loadFiles();
        ArrayList<StatusItem> arrayList = this.items;
        if (arrayList != null) {
            try {
                if (arrayList.size() > 1) {
                    // Newest files first
                    Collections.sort(this.items, new Comparator<StatusItem>() {
                        @Override
                        public int compare(StatusItem statusItem, StatusItem statusItem2) {
                            // Returning only the sign, instead of casting the long difference to
                            // int, keeps large time gaps from wrapping. A positive difference
                            // means the second item is newer, so it sorts first.
                            long difference = new File(statusItem2.getPath()).lastModified() - new File(statusItem.getPath()).lastModified();
                            if (difference > 0) {
                                return 1;
                            }
                            return difference == 0 ? 0 : -1;
                        }
                    });
                }
            } catch (Exception unused) {
            }
            // Needs the adapter built by setupRecycler.
            this.adapter.notifyDataSetChanged();
            if (this.items.size() < 1) {
                this.emptyText.setVisibility(0);
                this.emptyText.setText("No Saved status");
            } else {
                this.emptyText.setVisibility(8);
            }
            // The rebuilt items replace the old ones, so the selection state and the bar reset
            // with them.
            this.selectionMode = false;
            this.selectedCount = 0;
            hideBottomBar();
        }
    }

    private void scanMedia() {
        List<String> list = this.scannedPaths;
        // Passing null for the MIME types lets the scanner infer each type from the file
        // extension. The completion callback does nothing.
        MediaScannerConnection.scanFile(getActivity(), list.toArray(new String[list.size()]), null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String str, Uri uri) {
            }
        });
        // toArray made a new array for the scan request, so clearing the list right away does not
        // affect the scan.
        this.scannedPaths.clear();
    }

    private void showUnhideDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
        View viewInflate = getLayoutInflater().inflate(R.layout.compass_create_or_update_folder, null);
        this.folderInput = viewInflate.findViewById(R.id.folder_name);
        ImageView imageView = viewInflate.findViewById(R.id.open_folder_btn);
        // The field starts with the current saveDir and puts the cursor at the end.
        this.folderInput.setText(this.saveDir);
        this.folderInput.setSelection(this.folderInput.getText().toString().length());
        builder.setView(viewInflate);
        builder.setMessage("Select the folder where you want to unhide?");
        builder.setPositiveButton("Unhide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i2) {
                // SaveTask reads saveDir while it runs, so a folder picked before pressing Unhide
                // is the one used.
                new SaveTask().execute(new Void[0]);
            }
        });
        builder.setNegativeButton("cancel", null);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // 80 is Gravity.BOTTOM. The flags mask clears FLAG_DIM_BEHIND (2) and keeps every other
        // window flag.
        attributes.gravity = Gravity.BOTTOM;
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
        dialog.show();
        // The picker button is wired after show(), on the view already inflated into the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderPicker folderPicker = new FolderPicker();
                folderPicker.setListener(new FolderPicker.FolderSelectedListener() {
                    @Override
                    public String onFolderSelected(String path) {
                        // An empty path leaves the field and saveDir unchanged. A picked path
                        // stays in saveDir for later saves until initData runs again.
                        if (!path.equalsIgnoreCase("")) {
                            StatusSaverFragment2.this.folderInput.setText(path);
                            StatusSaverFragment2.this.folderInput.setSelection(StatusSaverFragment2.this.folderInput.getText().toString().length());
                            StatusSaverFragment2.this.saveDir = path;
                        }
                        // The return value is not used on this path.
                        return null;
                    }
                });
                folderPicker.showFolderPicker(StatusSaverFragment2.this.getActivity());
            }
        });
    }

    /**
     * Renames each shared file on disk to drop ".lock" and adds the new path to AdsManager.sharedUnlockedPaths
     * once. needsRefresh makes onResume reload the list, which then lists the renamed files.
     */
    private void share() {
        // The shared list is created on first use.
        if (AdsManager.sharedUnlockedPaths == null) {
            AdsManager.sharedUnlockedPaths = new ArrayList<>();
        }
        // The branches are: 0 selected shows a toast, 1 selected takes the single-file path at the
        // bottom, 2 to 10 build one intent for all, and 11 or more are refused.
        if (this.selectedCount != 1) {
            if (this.selectedCount <= 0) {
                AdsManager.showShortToast(getActivity(), "Select image first");
                return;
            }
            ArrayList<Uri> uris = new ArrayList<>();
            // needsRefresh is set before the limit check, so the onResume call in the refusal path
            // below also reloads.
            this.needsRefresh = true;
            // Example: 10 selected are shared; 11 fall through to the limit toast.
            if (this.selectedCount < 11) {
                int i = 0;
                String type = "image/*";
                while (i < this.items.size()) {
                    if (this.items.get(i).getCheckVisibility() == View.VISIBLE) {
                        File file = new File(this.items.get(i).getPath());
                        String parent = file.getParent();
                        String name = file.getName();
                        if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
                            name = name.substring(0, name.length() - 5);
                        }
                        File unlockedFile = new File(parent, name);
                        file.renameTo(unlockedFile);
                        if (!AdsManager.sharedUnlockedPaths.contains(unlockedFile.getAbsolutePath())) {
                            AdsManager.sharedUnlockedPaths.add(unlockedFile.getAbsolutePath());
                        }
                        uris.add(Uri.fromFile(unlockedFile));
                        // A video among the files widens the type to any media.
                        if (this.items.get(i).getPlayVisibility() == View.VISIBLE) {
                            type = "*/*";
                        }
                    }
                    i++;
                }
                Intent intent = new Intent();
                // One URI uses SEND with a single stream extra; more than one uses SEND_MULTIPLE
                // with a list.
                if (uris.size() == 1) {
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.STREAM", uris.get(0));
                } else {
                    intent.setAction("android.intent.action.SEND_MULTIPLE");
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                }
                intent.setType(type);
                // The flag lets the receiving app read the file URIs.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Share with"));
                return;
            }
            AdsManager.showShortToast(getActivity(), "Maximum 10 files limit for share");
            // Calling onResume directly, with needsRefresh set and the adapter built, runs
            // refreshList. That clears the selection and hides the bar after the toast.
            onResume();
            return;
        }
        // Single selection: the loop stops at the first checked item and returns once the chooser
        // starts.
        ArrayList<Uri> uris = new ArrayList<>();
        this.needsRefresh = true;
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).getCheckVisibility() == View.VISIBLE) {
                File file = new File(this.items.get(i).getPath());
                String parent = file.getParent();
                String name = file.getName();
                if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
                    name = name.substring(0, name.length() - 5);
                }
                File unlockedFile = new File(parent, name);
                file.renameTo(unlockedFile);
                if (!AdsManager.sharedUnlockedPaths.contains(unlockedFile.getAbsolutePath())) {
                    AdsManager.sharedUnlockedPaths.add(unlockedFile.getAbsolutePath());
                }
                uris.add(Uri.fromFile(unlockedFile));
                StatusItem statusItem = this.items.get(i);
                Intent intent = new Intent();
                if (statusItem.getPlayVisibility() == View.VISIBLE) {
                    intent.setType("video/*");
                } else {
                    intent.setType("image/*");
                }
                // uris holds exactly one entry here, so the SEND branch is always taken.
                if (uris.size() == 1) {
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.STREAM", uris.get(0));
                } else {
                    intent.setAction("android.intent.action.SEND_MULTIPLE");
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Share with"));
                return;
            }
        }
    }

    private void showBottomBar() {
        // 0 is View.VISIBLE.
        this.bottomBar.setVisibility(0);
    }

    /**
     * A confirmation step before DeleteTask, placed at the bottom without dimming, like the unhide
     * dialog.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
        builder.setMessage("sure want to delete ?");
        builder.setPositiveButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i2) {
                new DeleteTask().execute(new Void[0]);
            }
        });
        builder.setNegativeButton("cancel", null);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
        dialog.show();
    }

    private void setupRecycler() {
        this.recyclerView.setHasFixedSize(true);
        // A grid of three columns.
        this.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Once the adapter exists, the reloads in onResume and setUserVisibleHint are allowed.
        GridAdapter gridAdapter = new GridAdapter();
        this.adapter = gridAdapter;
        this.recyclerView.setAdapter(gridAdapter);
        if (this.items.size() < 1) {
            this.emptyText.setVisibility(0);
            this.emptyText.setText("No Saved status");
        } else {
            this.emptyText.setVisibility(8);
        }
    }

    /**
     * Copies the bytes and then deletes the source. FileOutputStream creates or truncates the
     * target. The source is deleted only if the copy loop ends without an exception, and the
     * output stream closes before the input stream.
     */
    public void moveFile(String inputPath, String outputPath) throws IOException {
        InputStream inputStream = new FileInputStream(inputPath);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = inputStream.read(buffer);
                    // read returns -1 at end of stream; with a non-empty buffer it never returns
                    // 0, so this ends the loop only at the end.
                    if (length <= 0) {
                        break;
                    } else {
                        fileOutputStream.write(buffer, 0, length);
                    }
                }
                // The source is deleted while both streams are still open, and the result of the
                // delete is ignored.
                new File(inputPath).delete();
            } finally {
                fileOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Returns false when it handled the press by clearing a selection or hiding the bar. Returns
     * true when there was nothing to undo, or when an exception occurs.
     */
    public boolean onBackPressed() {
        try {
            if (this.selectedCount > 0) {
                this.selectionMode = false;
                deselectAll();
                this.bottomBar.setVisibility(8);
                return false;
            }
            // 0 is View.VISIBLE. When the bar is already hidden and nothing is selected, the press
            // is not handled here.
            if (this.bottomBar.getVisibility() != 0) {
                return true;
            }
            this.bottomBar.setVisibility(8);
            return false;
        } catch (Exception unused) {
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_button:
                if (this.selectedCount <= 0) {
                    AdsManager.showShortToast(getActivity(), "Select status first");
                    return;
                } else {
                    showDeleteDialog();
                    return;
                }
            case R.id.select_all_button:
                // Acts as a toggle. Example: 5 items with 5 selected deselects all; with 3
                // selected it selects all 5. An empty list with 0 selected counts as all selected.
                if (this.selectedCount == this.items.size()) {
                    deselectAll();
                    return;
                } else {
                    selectAll();
                    return;
                }
            case R.id.share_button:
                if (this.selectedCount <= 0) {
                    AdsManager.showShortToast(getActivity(), "Select status first");
                    return;
                } else {
                    share();
                    return;
                }
            // save_button is the view bound to unhideButton; it opens the folder dialog that leads
            // to SaveTask.
            case R.id.save_button:
                if (this.selectedCount <= 0) {
                    AdsManager.showShortToast(getActivity(), "Select status first");
                    return;
                } else {
                    showUnhideDialog();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View viewInflate = layoutInflater.inflate(R.layout.fragment_compassvault_savedstatus, viewGroup, false);
        this.bottomBar = viewInflate.findViewById(R.id.action_bar);
        this.deleteButton = viewInflate.findViewById(R.id.delete_button);
        this.unhideButton = viewInflate.findViewById(R.id.save_button);
        this.shareButton = viewInflate.findViewById(R.id.share_button);
        this.selectAllButton = viewInflate.findViewById(R.id.select_all_button);
        this.recyclerView = viewInflate.findViewById(R.id.status_recycler);
        this.emptyText = viewInflate.findViewById(R.id.no_results_text);
        // initData comes after the views are bound, because LoadTask ends in setupRecycler, which
        // uses recyclerView and emptyText.
        initData();
        initListeners();
        return viewInflate;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by share and by taps that open the full-screen view. It is cleared before the
        // reload, so each flag gives one reload.
        if (this.needsRefresh) {
            this.needsRefresh = false;
            if (this.adapter != null) {
                refreshList();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads each time the fragment becomes visible after the first load has built the
        // adapter.
        if (!isVisibleToUser || this.adapter == null) {
            return;
        }
        refreshList();
    }

    /**
     * Does the first load after initData. It lists both folders on a worker thread, then sorts and
     * builds the adapter on the main thread, behind a loading dialog the user cannot cancel.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        AlertDialog dialog;

        AlertDialog.Builder builder;

        private LoadTask() {
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // Fills the list that initData created. No adapter is attached yet, so the grid is not
            // reading it during the fill.
            StatusSaverFragment2.this.loadFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                AlertDialog shownDialog = this.dialog;
                if (shownDialog != null && shownDialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch (Exception unused) {
            }
            ArrayList<StatusItem> arrayList = StatusSaverFragment2.this.items;
            if (arrayList != null) {
                try {
                    if (arrayList.size() > 1) {
                        // Newest files first
                        Collections.sort(StatusSaverFragment2.this.items, new Comparator<StatusItem>() {
                            @Override
                            public int compare(StatusItem statusItem, StatusItem statusItem2) {
                                long difference = new File(statusItem2.getPath()).lastModified() - new File(statusItem.getPath()).lastModified();
                                if (difference > 0) {
                                    return 1;
                                }
                                return difference == 0 ? 0 : -1;
                            }
                        });
                    }
                } catch (Exception unused2) {
                }
                // The adapter is created only here; setupRecycler also sets the empty-state text.
                StatusSaverFragment2.this.setupRecycler();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.builder = new AlertDialog.Builder(StatusSaverFragment2.this.getActivity(), R.style.ProgressDialogTheme);
            View viewInflate = StatusSaverFragment2.this.getLayoutInflater().inflate(R.layout.loading_layout, null);
            this.builder.setView(viewInflate);
            AlertDialog newDialog = this.builder.create();
            this.dialog = newDialog;
            newDialog.setCancelable(false);
            this.dialog.show();
        }
    }

    /**
     * Binds cells straight from the fragment's items by position. Its tap and long-press listeners
     * change the StatusItem, selectedCount, selectionMode and the bottom bar.
     */
    private class GridAdapter extends RecyclerView.Adapter<GridAdapter.ItemViewHolder> {

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;

            ImageView selectedIcon;

            ImageView videoIcon;

            public ItemViewHolder(View view) {
                super(view);
                this.thumbnail = view.findViewById(R.id.thumbnail);
                this.selectedIcon = view.findViewById(R.id.check_icon);
                this.videoIcon = view.findViewById(R.id.play_icon);
            }
        }

        private GridAdapter() {
        }

        @Override
        public int getItemCount() {
            return StatusSaverFragment2.this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so RecyclerView reuses a holder only for the
            // same position.
            return position;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ItemViewHolder(StatusSaverFragment2.this.getActivity().getLayoutInflater().inflate(R.layout.recycler_statuses, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder itemViewHolder, final int position) {
            // Glide loads each thumbnail from the item's file path, with a placeholder, cropped to
            // fill the cell.
            com.bumptech.glide.DrawableRequestBuilder<String> request = com.bumptech.glide.Glide.with(StatusSaverFragment2.this.getActivity()).load(StatusSaverFragment2.this.items.get(position).getPath());
            request.placeholder(R.drawable.ic_hide_transparency);
            request.centerCrop();
            request.into(itemViewHolder.thumbnail);
            // Both icons copy the StatusItem state on every bind, so notifyItemChanged is enough
            // to redraw a toggle.
            itemViewHolder.selectedIcon.setVisibility(StatusSaverFragment2.this.items.get(position).getCheckVisibility());
            itemViewHolder.videoIcon.setVisibility(StatusSaverFragment2.this.items.get(position).getPlayVisibility());
            itemViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside selection mode a tap opens the full-screen view with the item's
                    // index in the sorted list. needsRefresh is set so the list reloads on return.
                    if (!StatusSaverFragment2.this.selectionMode) {
                        StatusSaverFragment2.this.needsRefresh = true;
                        StatusSaverFragment2.this.getActivity().startActivity(new Intent(StatusSaverFragment2.this.getActivity(), CompassStatusSaverFullScreenActivity.class).putExtra("isfromsave", true).putExtra("position", position));
                        return;
                    }
                    // In selection mode a tap toggles the check. A tap that checks an item does
                    // not show the bar.
                    if (StatusSaverFragment2.this.items.get(position).getCheckVisibility() == View.GONE) {
                        StatusSaverFragment2.this.selectionMode = true;
                        StatusSaverFragment2.this.selectedCount++;
                        StatusSaverFragment2.this.items.get(position).setCheckVisibility(View.VISIBLE);
                        GridAdapter.this.notifyItemChanged(position);
                        return;
                    }
                    StatusSaverFragment2.this.items.get(position).setCheckVisibility(View.GONE);
                    GridAdapter.this.notifyItemChanged(position);
                    // Example: unchecking the last checked item brings the count from 1 to 0,
                    // which leaves selection mode and hides the bar.
                    StatusSaverFragment2.this.selectedCount--;
                    if (StatusSaverFragment2.this.selectedCount == 0) {
                        StatusSaverFragment2.this.selectionMode = false;
                        StatusSaverFragment2.this.hideBottomBar();
                    }
                }
            });
            itemViewHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press toggles the check whether or not selection mode is on, and
                    // shows the bar when it checks an item.
                    if (StatusSaverFragment2.this.items.get(position).getCheckVisibility() == View.GONE) {
                        StatusSaverFragment2.this.selectionMode = true;
                        StatusSaverFragment2.this.selectedCount++;
                        StatusSaverFragment2.this.items.get(position).setCheckVisibility(View.VISIBLE);
                        GridAdapter.this.notifyItemChanged(position);
                        StatusSaverFragment2.this.showBottomBar();
                    } else {
                        StatusSaverFragment2.this.items.get(position).setCheckVisibility(View.GONE);
                        GridAdapter.this.notifyItemChanged(position);
                        StatusSaverFragment2.this.selectedCount--;
                        if (StatusSaverFragment2.this.selectedCount == 0) {
                            StatusSaverFragment2.this.selectionMode = false;
                            StatusSaverFragment2.this.hideBottomBar();
                        }
                    }
                    // Returning true consumes the press, so the tap listener does not also fire.
                    return true;
                }
            });
        }
    }
}
