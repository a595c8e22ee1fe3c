/*
 * Shows the audio vault folders found in three root directories as a two-column grid and lets the
 * user create a folder, unhide a folder's files or delete a folder. Each resume runs a background
 * task that fills the shared folders list from the roots and sorts it by path. The first run
 * builds the adapter and the grid, and later runs hand the refilled list to the same adapter.
 * Unhiding and deleting first store the chosen folder, its entries, their count and the folder's
 * list position in fields. The task they start then reads those fields, shows progress and removes
 * the folder's entry once the folder is gone from disk. Unhidden files are moved into a storage
 * directory with any trailing .lock removed from their names, then sent to the media scanner.
 */
package com.wr.compassvault.CompassAudio;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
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
import java.util.List;

public class CompassAudioFoldersActivity extends CompassBaseActivity {

    RecyclerView recyclerView;
    /**
     * List behind the grid. LoadTask replaces it with a new list and ReloadTask clears it.
     * loadFolders fills it on a background thread, then it is sorted and given to the adapter on
     * the main thread. The create dialog adds entries, and the unhide and delete tasks remove
     * entries by index.
     */
    ArrayList<FolderItem> folders;
    /**
     * Stays null until the first LoadTask finishes; onResume uses this to choose between a full
     * load and a reload.
     */
    FolderAdapter adapter;
    TextView emptyView;
    StatusSaverStorage storageHelper;
    /**
     * Destination directory for unhidden files, chosen once in initStorage.
     */
    String hiddenDir;
    Toolbar toolbar;
    /**
     * primaryPath and secondaryPath hold the first two roots from the latest loadFolders run.
     * currentDir is the root picked when the create dialog opens, and its Create button reuses it.
     */
    String primaryPath, secondaryPath, tertiaryPath, currentDir = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_folders);
        initViews();
        initStorage();
        // No folders are loaded here; onResume, which follows onCreate, starts the first LoadTask.
        initData();

    }

    @Override
    public void onBackPressed() {
        // Closes the screen at once; the toolbar home item is routed here too.
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compass_add_new_folder, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            showCreateFolderDialog();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        toolbar = findViewById(R.id.tollbar);
        toolbar.setTitle("Audios");
        setSupportActionBar(toolbar);
    }

    /**
     * decoyMode selects the root directory or the storage directory as the unhide destination. It
     * is read only here, so a later change of decoyMode does not move that destination while this
     * screen lives.
     */
    private void initStorage() {
        storageHelper = new StatusSaverStorage();
        storageHelper.init();
        if (AdsManager.decoyMode) {
            hiddenDir = storageHelper.getRootDir();
        } else {
            hiddenDir = storageHelper.getStorageDir();
        }
    }

    private void initData() {

    }

    /**
     * Appends one FolderItem for each entry listed in each root, in the order primary, secondary,
     * tertiary. Files and directories alike become items. The list is not cleared here, so callers
     * must supply an empty one. A root that is missing or cannot be listed adds nothing.
     */
    private void loadFolders() {
        VaultDirectories vaultDirectories = new VaultDirectories(this);
        File dir;
        // decoyMode chooses between the "Fake" directory set and the regular set. The same choice
        // is made for all three roots.
        if (AdsManager.decoyMode) {
            primaryPath = vaultDirectories.getFakeAudiosDir();
            dir = new File(primaryPath);
        } else {
            primaryPath = vaultDirectories.getAudiosDir();
            dir = new File(primaryPath);
        }
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    folders.add(new FolderItem(file.getAbsolutePath()));
                }
            }
        }

        File mizz;
        if (AdsManager.decoyMode) {
            secondaryPath = vaultDirectories.getMizzFakeAudiosDir();
            mizz = new File(secondaryPath);
        } else {
            secondaryPath = vaultDirectories.getMizzAudiosDir();
            mizz = new File(secondaryPath);
        }
        if (mizz.exists()) {
            File[] mizzFiles = mizz.listFiles();
            if (mizzFiles != null && mizzFiles.length > 0) {
                for (File mizzFile : mizzFiles) {
                    folders.add(new FolderItem(mizzFile.getAbsolutePath()));
                }
            }
        }
        File ghost;
        if (AdsManager.decoyMode) {
            tertiaryPath = vaultDirectories.getAppFakeAudiosDir();
            ghost = new File(tertiaryPath);
        } else {
            tertiaryPath = vaultDirectories.getAppAudiosDir();
            ghost = new File(tertiaryPath);
        }
        if (ghost.exists()) {
            File[] ghostFiles = ghost.listFiles();
            if (ghostFiles != null && ghostFiles.length > 0) {
                for (File ghostFile : ghostFiles) {
                    folders.add(new FolderItem(ghostFile.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * First load. onPreExecute installs a new list and shows a loading dialog that cannot be
     * cancelled. doInBackground fills the list, and onPostExecute closes the dialog, sorts the
     * list and builds the adapter and grid.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;


        @Override
        protected Void doInBackground(Void... voids) {
            loadFolders();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            } catch (Exception ignored) {
            }
            if (folders != null) {
                try {
                    // Lists of zero or one entry are not sorted. An exception during sorting is
                    // swallowed, which leaves the entries in load order.
                    if (folders.size() > 1) {
                        Collections.sort(folders, new FolderNameComparator());
                    }
                } catch (Exception ignored) {
                }
                adapter = new FolderAdapter(CompassAudioFoldersActivity.this);
                adapter.setFolders(folders);
                recyclerView.setLayoutManager(new GridLayoutManager(CompassAudioFoldersActivity.this, 2));
                recyclerView.setAdapter(adapter);
                // The empty view is shown only when none of the three roots listed an entry.
                if (folders.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            folders = new ArrayList<>();
            dialogBuilder = new AlertDialog.Builder(CompassAudioFoldersActivity.this, R.style.ProgressDialogTheme);
            View dialogView = getLayoutInflater().inflate(R.layout.loading_layout, null);
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Later loads reuse the existing list and adapter: the list is cleared on the background
     * thread and refilled, so no new adapter or layout manager is created.
     */
    private class ReloadTask extends AsyncTask<Void, Void, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;


        @Override
        protected Void doInBackground(Void... voids) {
            folders.clear();
            loadFolders();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            } catch (Exception ignored) {
            }
            if (folders != null) {
                try {
                    if (folders.size() > 1) {
                        Collections.sort(folders, new FolderNameComparator());
                    }
                } catch (Exception ignored) {
                }
                // The adapter receives the list only when it has entries; for an empty result only
                // the empty view changes.
                if (folders.size() > 0) {
                    if (adapter != null) {
                        recyclerView.removeAllViews();
                        adapter.setFolders(folders);
                    }
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogBuilder = new AlertDialog.Builder(CompassAudioFoldersActivity.this, R.style.ProgressDialogTheme);
            View dialogView = getLayoutInflater().inflate(R.layout.loading_layout, null);
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Compares full absolute paths ignoring case, so items group by root path first and then by
     * folder name; for example, .../Audios/beats sorts before .../Audios/Calls because b precedes
     * c.
     */
    public class FolderNameComparator implements Comparator<FolderItem> {
        @Override
        public int compare(FolderItem folder1, FolderItem folder2) {
            return folder1.getPath().compareToIgnoreCase(folder2.getPath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is first assigned in LoadTask's onPostExecute, so every resume after that
        // runs ReloadTask.
        if (adapter == null) {
            new LoadTask().execute();
        } else {
            new ReloadTask().execute();
        }

    }

    /**
     * Depends on secondaryPath and primaryPath, which loadFolders sets, so a load must have run
     * before this dialog opens.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CompassAudioFoldersActivity.this, R.style.MyDialogStyle);
        builder.setTitle("Create Folder");
        final View customLayout = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        builder.setView(customLayout);
        EditText input = customLayout.findViewById(R.id.edit_text);
        // The new folder is created under the secondary root when that root exists on disk,
        // otherwise under the primary root.
        File sec = new File(secondaryPath);
        if (sec.exists()) {
            currentDir = secondaryPath;
        } else {
            currentDir = primaryPath;
        }
        String folderName = "New Folder";
        // Proposes the first free name. If New Folder and New Folder(1) exist, the first pass sets
        // i to 1 and tries New Folder(1), and the second sets i to 2 and tries New Folder(2).
        // After at most 50 passes the last candidate is shown even if it exists.
        int i = 0;
        while (i++ < 50) {
            File newFolder = new File(currentDir + "/" + folderName);
            if (newFolder.exists()) {
                folderName = "New Folder" + "(" + i + ")";
            } else {
                break;
            }
        }
        input.setText(folderName);
        input.setSelection(folderName.length());
        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Blank input just closes the dialog. A name containing a slash is refused, so the
                // new folder is always a direct child of currentDir.
                if (input.getText().toString().trim().equals("") || input.getText().toString().trim().equals(null)) {
                } else if (input.getText().toString().contains("/")) {
                    AdsManager.showShortToast(CompassAudioFoldersActivity.this, "failed to create folder");
                } else {
                    // An existing name is reported. Otherwise mkdir creates this single level, and
                    // on success the item is added, the list is re-sorted and given to the
                    // adapter, and the empty view is hidden.
                    File newFolder = new File(currentDir + "/" + input.getText().toString());
                    if (newFolder.exists()) {
                        AdsManager.showShortToast(CompassAudioFoldersActivity.this, "folder already exists");
                    } else {
                        boolean done = newFolder.mkdir();
                        if (done) {
                            folders.add(new FolderItem(currentDir + "/" + input.getText().toString()));
                            Collections.sort(folders, new FolderNameComparator());
                            recyclerView.removeAllViews();
                            adapter.setFolders(folders);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            AdsManager.showShortToast(CompassAudioFoldersActivity.this, "Can't create folder");
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        AlertDialog mDialog = builder.create();
        Window window = mDialog.getWindow();
        // The dialog is placed at the bottom of the screen and the dimming behind it is cleared;
        // the window attributes are set before show.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // The soft keyboard is requested only after the dialog is visible, with the name field as
        // its target.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        mDialog.show();

    }

    /**
     * State shared between unhideFolder or deleteFolder and the task each starts: the chosen
     * folder, its entries as listed at that moment, their count and the folder's index in folders.
     * The count serves as the progress maximum and as the percentage divisor.
     */
    File folder;
    File[] sourceFiles;
    int fileCount;
    int position;

    public void unhideFolder(String path, int itemPosition) {
        folder = new File(path);
        sourceFiles = folder.listFiles();
        // A folder that cannot be listed (removed or unreadable) counts as empty.
        if (sourceFiles == null) {
            sourceFiles = new File[0];
        }
        fileCount = sourceFiles.length;
        position = itemPosition;
        // An empty folder only produces a toast; no task runs and the folder and its entry stay.
        if (fileCount == 0) {
            AdsManager.showShortToast(CompassAudioFoldersActivity.this, "Folder is empty");
        } else {
            new UnhideTask().execute();
        }
    }

    /**
     * Destination paths of files that the current UnhideTask moved. The list is reset in
     * onPreExecute and emptied when it is handed to the media scanner.
     */
    List<String> movedPaths;

    /**
     * Moves every entry of the chosen folder into hiddenDir on a background thread and updates a
     * progress dialog. Afterwards it requests a media scan for the moved files and deletes the
     * folder when nothing is left in it.
     */
    private class UnhideTask extends AsyncTask<Void, String, Void> {
        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        TextView progressCount, percentText;


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                // values[0] is the entry number as text. The percentage uses integer division, so
                // 1 of 3 gives 100 / 3 = 33%. Parse or view errors are ignored.
                progressBar.setProgress(Integer.parseInt(values[0]));
                progressCount.setText(values[0] + "/" + fileCount);
                int per = (Integer.parseInt(values[0]) * 100) / fileCount;
                percentText.setText(per + "%");
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            } catch (Exception ignored) {
            }
            // The scan request runs before the folder is removed. File.delete only removes an
            // empty directory, so the folder stays on disk and listed if any entry was left behind.
            notifyMediaScanner();
            folder.delete();
            if (!folder.exists()) {
                folders.remove(position);
            }
            recyclerView.removeAllViews();
            adapter.setFolders(folders);

            if (folders.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            movedPaths = new ArrayList<>();
            dialogBuilder = new AlertDialog.Builder(CompassAudioFoldersActivity.this);
            dialogBuilder.setTitle("Unhiding...");
            dialogBuilder.setMessage("Please wait..");
            View progressView = getLayoutInflater().inflate(R.layout.layout_progress, null);
            dialogBuilder.setView(progressView);
            progressBar = progressView.findViewById(R.id.progress_bar);
            progressCount = progressView.findViewById(R.id.first_text);
            percentText = progressView.findViewById(R.id.second_text);
            progressCount.setText(0 + "/" + fileCount);
            percentText.setText(0 + "%");
            progressBar.setMax(fileCount);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (int i = 0; i < sourceFiles.length; i++) {
                String newPath, newName;
                // hiddenDir is created when absent; mkdir creates only its last level.
                File dir = new File(hiddenDir);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                String path = sourceFiles[i].getAbsolutePath();
                String name = new File(path).getName();
                // strip a trailing .lock suffix
                if (name.length() > 5) {

                    // Names of five characters or fewer keep their name as it is, so a file named
                    // exactly .lock stays .lock; song.mp3.lock becomes song.mp3.
                    if (name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
                        newName = name.substring(0, name.length() - 5);
                        newPath = dir + "/" + newName;
                    } else {
                        newPath = dir + "/" + name;
                        newName = name;
                    }
                } else {
                    newPath = dir + "/" + name;
                    newName = name;
                }
                // On a name clash a counter is put in front of the name: song.mp3 becomes
                // 1song.mp3, then 2song.mp3, and so on. Once x reaches 500 the loop stops and
                // 499song.mp3 is used even if it exists.
                int x = 1;
                while (new File(newPath).exists()) {
                    if (x < 500) {
                        newPath = dir + "/" + (x++) + newName;
                    } else {
                        break;
                    }
                }
                File from = new File(sourceFiles[i].getAbsolutePath().toString());
                File to = new File(newPath);
                try {
                    // If this call throws IOException, the copy-then-delete in moveFile is used
                    // instead. If that fails too, the file stays in the folder and its path is not
                    // recorded.
                    org.apache.commons.io.FileUtils.moveFile(from, to);
                } catch (IOException e) {

                    if (!moveFile(from, to)) {
                        continue;
                    }

                }
                // Only moved files are recorded and reported. Progress shows i + 1, the position
                // of this entry, so a skipped entry leaves a gap instead of shifting later counts.
                movedPaths.add(newPath);
                publishProgress((i + 1) + "");
            }
            return null;
        }
    }

    /**
     * Deletes each listed entry on a background thread and then the folder itself. File.delete
     * removes files and empty directories only, so nested content stays and keeps the folder on
     * disk.
     */
    private class DeleteTask extends AsyncTask<Void, String, Void> {
        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        TextView progressCount, percentText;


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                progressBar.setProgress(Integer.parseInt(values[0]));
                progressCount.setText(values[0] + "/" + fileCount);
                int per = (Integer.parseInt(values[0]) * 100) / fileCount;
                percentText.setText(per + "%");
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            } catch (Exception ignored) {
            }
            // By now every listed entry has been deleted where possible, so this succeeds when
            // nothing remained inside the folder.
            folder.delete();
            // The entry is removed only when the folder is gone from disk.
            if (!folder.exists()) {
                folders.remove(position);
            }
            recyclerView.removeAllViews();
            adapter.setFolders(folders);

            if (folders.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogBuilder = new AlertDialog.Builder(CompassAudioFoldersActivity.this);
            dialogBuilder.setTitle("Deleting..");
            dialogBuilder.setMessage("Please wait..");
            View progressView = getLayoutInflater().inflate(R.layout.layout_progress, null);
            dialogBuilder.setView(progressView);
            progressBar = progressView.findViewById(R.id.progress_bar);
            progressCount = progressView.findViewById(R.id.first_text);
            percentText = progressView.findViewById(R.id.second_text);
            progressCount.setText(0 + "/" + fileCount);
            percentText.setText(0 + "%");
            progressBar.setMax(fileCount);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (int i = 0; i < sourceFiles.length; i++) {
                File file = new File(sourceFiles[i].getAbsolutePath());
                // Progress advances for each entry whether or not its delete succeeded.
                file.delete();
                publishProgress((i + 1) + "");
            }
            return null;
        }
    }

    /**
     * Unlike unhideFolder, an empty folder still starts DeleteTask, whose post step removes the
     * folder and its entry.
     */
    public void deleteFolder(String path, int itemPosition) {
        folder = new File(path);
        sourceFiles = folder.listFiles();
        // A folder that cannot be listed (removed or unreadable) counts as empty.
        if (sourceFiles == null) {
            sourceFiles = new File[0];
        }
        fileCount = sourceFiles.length;
        position = itemPosition;
        new DeleteTask().execute();
    }

    /**
     * The recorded paths are copied to an array and the list is cleared before the scan request,
     * so the request keeps its own copy. The MIME types argument is null, and the completion
     * callback does nothing.
     */
    private void notifyMediaScanner() {
        String[] paths = movedPaths.toArray(new String[movedPaths.size()]);
        movedPaths.clear();
        MediaScannerConnection.scanFile(getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    /**
     * Streams the file through a 1024-byte buffer and deletes the source after the copy loop ends.
     * The streams are closed in finally blocks, output before input. An IOException while opening
     * or copying skips the delete, so the source stays.
     */
    public void copyFile(String inputPath, String outputPath) throws IOException {

        InputStream in = new FileInputStream(inputPath);
        try {
            OutputStream out = new FileOutputStream(outputPath);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                new File(inputPath).delete();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

    }

    private boolean moveFile(File from, File to) {
        // Returns false when the copy fails; the source stays.
        try {
            copyFile(from.getAbsolutePath(), to.getAbsolutePath());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
