package com.wr.compassvault.CompassImage;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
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

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the image vault folders of the three image roots (the FakeImages ones in decoy mode).
 * FoldersAdapter opens a folder and calls back here to unhide or delete one.
 */
public class CompassImageFoldersActivity extends CompassBaseActivity {

    RecyclerView recyclerView;
    ArrayList<FolderItem> folders;
    FoldersAdapter adapter;
    TextView emptyView;
    Toolbar toolbar;
    StatusSaverStorage storagePaths;
    /** Destination of an unhide; set by FoldersAdapter's unhide dialog and its folder picker. */
    String unhidePath;
    String primaryPath, secondaryPath, tertiaryPath, currentDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_folders);
        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        toolbar = findViewById(R.id.tollbar);
        toolbar.setTitle("Images");
        setSupportActionBar(toolbar);
        storagePaths = new StatusSaverStorage();
        storagePaths.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts and thumbnails change while a folder is open, so every resume reloads.
        new LoadTask().execute();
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

    /**
     * Runs on the worker thread: adds each folder of the primary, secondary and tertiary image
     * roots, and keeps the root paths for showCreateFolderDialog.
     */
    private void loadFolders() {
        VaultDirectories dirs = new VaultDirectories(this);
        if (AdsManager.decoyMode) {
            primaryPath = dirs.getFakeImagesDir();
            secondaryPath = dirs.getMizzFakeImagesDir();
            tertiaryPath = dirs.getAppFakeImagesDir();
        } else {
            primaryPath = dirs.getImagesDir();
            secondaryPath = dirs.getMizzImagesDir();
            tertiaryPath = dirs.getAppImagesDir();
        }
        for (String root : new String[]{primaryPath, secondaryPath, tertiaryPath}) {
            File[] files = new File(root).listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isDirectory()) folders.add(makeItem(file));
            }
        }
    }

    private FolderItem makeItem(File folder) {
        FolderItem item = new FolderItem();
        item.setName(folder.getName());
        item.setPath(folder.getAbsolutePath());
        File[] content = folder.listFiles();
        int count = content == null ? 0 : content.length;
        item.setInfo("" + count);
        // Any file of the folder stands for it; an empty folder has no thumbnail.
        item.setThumbnail(count > 0 ? content[0].getAbsolutePath() : null);
        return item;
    }

    private class FolderPathComparator implements Comparator<FolderItem> {
        @Override
        public int compare(FolderItem f1, FolderItem f2) {
            return f1.getPath().compareToIgnoreCase(f2.getPath());
        }
    }

    private void showFolders() {
        Collections.sort(folders, new FolderPathComparator());
        if (adapter == null) {
            adapter = new FoldersAdapter(this);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            recyclerView.setAdapter(adapter);
        }
        recyclerView.removeAllViews();
        adapter.setFolders(folders);
        emptyView.setVisibility(folders.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        AlertDialog dialog;

        @Override
        protected void onPreExecute() {
            folders = new ArrayList<>();
            AlertDialog.Builder builder = new AlertDialog.Builder(CompassImageFoldersActivity.this, R.style.ThemeDialogCustomTransparent);
            builder.setView(getLayoutInflater().inflate(R.layout.progress_me, null));
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadFolders();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog.isShowing()) dialog.dismiss();
            showFolders();
        }
    }

    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertStyle);
        builder.setTitle("Create Folder");
        View content = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        builder.setView(content);
        final EditText input = content.findViewById(R.id.edit_text);
        // New folders go to the secondary root when it exists, else to the primary one.
        currentDir = new File(secondaryPath).exists() ? secondaryPath : primaryPath;
        String folderName = "New Folder";
        int i = 0;
        while (i++ < 50 && new File(currentDir + "/" + folderName).exists()) {
            folderName = "New Folder(" + i + ")";
        }
        input.setText(folderName);
        input.setSelection(folderName.length());
        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String name = input.getText().toString();
                if (name.trim().equals("")) {
                    return;
                }
                File newFolder = new File(currentDir + "/" + name);
                if (name.contains("/")) {
                    AdsManager.showShortToast(CompassImageFoldersActivity.this, "failed to create folder");
                } else if (newFolder.exists()) {
                    AdsManager.showShortToast(CompassImageFoldersActivity.this, "folder already exists");
                } else if (newFolder.mkdir()) {
                    folders.add(makeItem(newFolder));
                    showFolders();
                } else {
                    AdsManager.showShortToast(CompassImageFoldersActivity.this, "Can't create folder");
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    public void unhideFolder(String path, int position) {
        File[] files = new File(path).listFiles();
        if (files == null || files.length == 0) {
            AdsManager.showShortToast(this, "Folder is empty");
        } else {
            new FolderTask(path, position, files, true).execute();
        }
    }

    public void deleteFolder(String path, int position) {
        File[] files = new File(path).listFiles();
        new FolderTask(path, position, files == null ? new File[0] : files, false).execute();
    }

    /**
     * Unhides (moves into unhidePath without ".lock", a number prefixed on a clash) or deletes
     * every file of a folder, then removes the folder and its row.
     */
    private class FolderTask extends AsyncTask<Void, Integer, Void> {
        final String path;
        final int position;
        final File[] files;
        final boolean unhide;
        List<String> movedPaths = new ArrayList<>();
        AlertDialog dialog;
        ProgressBar progressBar;
        TextView progressText, percentText;

        FolderTask(String path, int position, File[] files, boolean unhide) {
            this.path = path;
            this.position = position;
            this.files = files;
            this.unhide = unhide;
        }

        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(CompassImageFoldersActivity.this);
            builder.setTitle(unhide ? "Unhiding..." : "Deleting..");
            builder.setMessage("Please wait..");
            View view = getLayoutInflater().inflate(R.layout.progress_layout, null);
            builder.setView(view);
            progressBar = view.findViewById(R.id.pBar);
            progressText = view.findViewById(R.id.progress_text);
            percentText = view.findViewById(R.id.percent_text);
            progressBar.setMax(files.length);
            progressText.setText("0/" + files.length);
            percentText.setText("0%");
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File dir = new File(unhide ? unhidePath : path);
            if (unhide && !dir.exists()) dir.mkdirs();
            for (int i = 0; i < files.length; i++) {
                if (unhide) {
                    String name = files[i].getName();
                    if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
                        name = name.substring(0, name.length() - 5);
                    }
                    File to = new File(dir, name);
                    for (int x = 1; x < 500 && to.exists(); x++) {
                        to = new File(dir, x + name);
                    }
                    try {
                        FileUtils.moveFile(files[i], to);
                        movedPaths.add(to.getAbsolutePath());
                    } catch (IOException ignored) {
                    }
                } else {
                    files[i].delete();
                }
                publishProgress(i + 1);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            progressText.setText(values[0] + "/" + files.length);
            percentText.setText((values[0] * 100 / files.length) + "%");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (dialog.isShowing()) dialog.dismiss();
            if (!movedPaths.isEmpty()) {
                MediaScannerConnection.scanFile(getApplicationContext(), movedPaths.toArray(new String[0]), null, null);
            }
            // Only an emptied folder goes away; a file that failed to move keeps it and its row.
            if (new File(path).delete()) {
                folders.remove(position);
            }
            showFolders();
        }
    }
}
