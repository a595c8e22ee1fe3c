/*
 * Manages the hidden video folders. loadFolders scans three root directories, decoy or real as
 * chosen by AdsManager.decoyMode, into the shared folders list that FolderGridAdapter draws, and
 * each action that changes the disk ends by calling loadFolders again. Creating and renaming work
 * directly on java.io.File inside the dialog callbacks. Unhide and delete run in FolderTask, an
 * AsyncTask that moves or deletes files off the main thread behind a non-cancelable progress
 * dialog. onResume reloads, so changes made while the screen was away show up on return.
 */
package com.wr.compassvault.CompassVideo;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wr.compassvault.CompassAudio.FolderAdapter;
import com.wr.compassvault.CompassAudio.FolderItem;
import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.FolderPicker;
import com.wr.compassvault.CompassUtils.StatusSaverStorage;
import com.wr.compassvault.CompassUtils.VaultDirectories;
import com.wr.compassvault.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Video vault folders, the twin of the audio and image folder screens: a grid of the folders in
 * the three video roots (the FakeVideos ones in decoy mode). A tap opens the folder in
 * CompassVideosHiddenActivity; a long press offers Rename, Unhide, Delete and Detail.
 */
public class CompassVideoFoldersActivity extends CompassBaseActivity {

    RecyclerView recyclerView;
    TextView emptyView;
    Toolbar toolbar;
    /**
     * Rebuilt by loadFolders and read by position in FolderGridAdapter; the adapter has to be
     * notified after each rebuild.
     */
    ArrayList<FolderItem> folders = new ArrayList<>();
    FolderGridAdapter adapter = new FolderGridAdapter();
    /**
     * Set by loadFolders from the first two roots and null until it has run once;
     * showCreateFolderDialog reads them.
     */
    String primaryPath, secondaryPath;
    /**
     * Index into Rename, Unhide, Delete, Detail; kept between dialogs so the list reopens on the
     * last choice.
     */
    int selectedOption = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_folders);
        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        toolbar = findViewById(R.id.tollbar);
        toolbar.setTitle("Videos");
        setSupportActionBar(toolbar);
        // Two columns of folder tiles.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume rather than once in onCreate picks up folders changed while
        // the activity was paused.
        loadFolders();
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
     * Lists every entry of the three video roots, sorted by path ignoring case.
     */
    void loadFolders() {
        VaultDirectories dirs = new VaultDirectories(this);
        String[] roots;
        if (AdsManager.decoyMode) {
            roots = new String[]{dirs.getFakeVideosDir(), dirs.getMizzFakeVideosDir(), dirs.getAppFakeVideosDir()};
        } else {
            roots = new String[]{dirs.getVideosDir(), dirs.getMizzVideosDir(), dirs.getAppVideosDir()};
        }
        // Only the first two roots are remembered; the third is listed but never used as a target
        // for new folders.
        primaryPath = roots[0];
        secondaryPath = roots[1];
        folders.clear();
        for (String root : roots) {
            // listFiles returns null when the root is missing or unreadable, and that root is then
            // skipped as if empty.
            File[] files = new File(root).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Every entry is added, plain files as well as directories, since nothing
                    // checks isDirectory.
                    folders.add(new FolderItem(file.getAbsolutePath()));
                }
            }
        }
        // Comparing full paths puts the root prefix first, so entries group by root and, within
        // one root, sort alphabetically ignoring case.
        Collections.sort(folders, new Comparator<FolderItem>() {
            @Override
            public int compare(FolderItem f1, FolderItem f2) {
                return f1.getPath().compareToIgnoreCase(f2.getPath());
            }
        });
        adapter.notifyDataSetChanged();
        // The empty view shows only when no root produced any entry.
        emptyView.setVisibility(folders.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * New folders go into the secondary root when it exists, otherwise into the primary one.
     */
    private void showCreateFolderDialog() {
        // Chosen once when the dialog opens, so the Create callback uses the same directory that
        // was checked for name clashes.
        final String currentDir = new File(secondaryPath).exists() ? secondaryPath : primaryPath;
        String folderName = "New Folder";
        int i = 0;
        // Finds the first free default name: with "New Folder" and "New Folder(1)" taken, the name
        // becomes "New Folder(1)", then "New Folder(2)", and the loop stops there. After 50 tries
        // it stops at "New Folder(50)" even if that exists, and the exists check on Create then
        // rejects it.
        while (i++ < 50 && new File(currentDir + "/" + folderName).exists()) {
            folderName = "New Folder" + "(" + i + ")";
        }
        View layout = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        final EditText input = layout.findViewById(R.id.edit_text);
        input.setText(folderName);
        input.setSelection(folderName.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle("Create Folder");
        builder.setView(layout);
        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                // A blank or whitespace-only name closes the dialog without any message.
                if (name.trim().equals("")) {
                    return;
                }
                File newFolder = new File(currentDir + "/" + name);
                // A slash would turn the name into a nested path, so it is refused before mkdir,
                // which creates a single level only.
                if (name.contains("/")) {
                    AdsManager.showShortToast(CompassVideoFoldersActivity.this, "failed to create folder");
                } else if (newFolder.exists()) {
                    AdsManager.showShortToast(CompassVideoFoldersActivity.this, "folder already exists");
                } else if (newFolder.mkdir()) {
                    // Only a successful mkdir reloads the grid.
                    loadFolders();
                } else {
                    AdsManager.showShortToast(CompassVideoFoldersActivity.this, "Can't create folder");
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void showOptions(final File folder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        // Preselects the last choice; tapping a row only records it, and the action runs when ok
        // is pressed.
        builder.setSingleChoiceItems(new String[]{"Rename", "Unhide", "Delete", "Detail"}, selectedOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedOption = which;
            }
        });
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the array above; any other value falls through to Detail.
                if (selectedOption == 0) {
                    showRenameDialog(folder);
                } else if (selectedOption == 1) {
                    showUnhideDialog(folder);
                } else if (selectedOption == 2) {
                    confirmDelete(folder);
                } else {
                    showDetail(folder);
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void showRenameDialog(final File folder) {
        View layout = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        final EditText input = layout.findViewById(R.id.edit_text);
        input.setText(folder.getName());
        input.setSelection(folder.getName().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(layout);
        builder.setPositiveButton("rename", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                // Blank or unchanged names are ignored without a message.
                if (name.trim().equals("") || name.equals(folder.getName())) {
                    return;
                }
                // The new File keeps the same parent, so a rename never moves the folder to
                // another root.
                File newFolder = new File(folder.getParent(), name);
                if (newFolder.exists()) {
                    AdsManager.showShortToast(CompassVideoFoldersActivity.this, "folder already exists");
                } else if (folder.renameTo(newFolder)) {
                    loadFolders();
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    /**
     * Suggests "<storage root>/<folder name>"; the browse button picks another destination.
     */
    private void showUnhideDialog(final File folder) {
        StatusSaverStorage storage = new StatusSaverStorage();
        storage.init();
        // The default destination root comes from StatusSaverStorage, which is initialised just
        // above; decoy mode uses its external dir instead of the storage root.
        String root = AdsManager.decoyMode ? storage.getExternalDir() : storage.getStorageRootDir();
        View layout = getLayoutInflater().inflate(R.layout.dialog_unhide, null);
        final EditText pathInput = layout.findViewById(R.id.edt_path);
        pathInput.setText(root + "/" + folder.getName());
        pathInput.setSelection(pathInput.getText().length());
        layout.findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderPicker picker = new FolderPicker();
                picker.setListener(new FolderPicker.FolderSelectedListener() {
                    @Override
                    public String onFolderSelected(String pathSelected) {
                        // An empty selection leaves the current text in place.
                        if (!pathSelected.equalsIgnoreCase("")) {
                            pathInput.setText(pathSelected);
                            pathInput.setSelection(pathSelected.length());
                        }
                        return null;
                    }
                });
                picker.showFolderPicker(CompassVideoFoldersActivity.this);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage("Select the folder where you want to unhide?");
        builder.setView(layout);
        builder.setPositiveButton("unhide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The path is read as typed when the button is pressed; FolderTask creates it if
                // it is missing.
                new FolderTask(folder, pathInput.getText().toString()).execute();
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void confirmDelete(final File folder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setMessage("sure want to delete?");
        builder.setPositiveButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null destination makes FolderTask delete the files instead of moving them.
                new FolderTask(folder, null).execute();
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void showDetail(File folder) {
        // The size is treated as bytes. Below 1 MiB it is shown in KB, so 1536 gives "1.5 KB";
        // below 1 GiB it is shown in MB, so 5,242,880 gives "5 MB".
        float size = FolderAdapter.folderSize(folder);
        DecimalFormat format = new DecimalFormat();
        // At most two decimals, so 1.236 is shown as "1.24".
        format.setMaximumFractionDigits(2);
        String sizeText;
        if (size < 1024 * 1024) {
            sizeText = format.format(size / 1024f) + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            sizeText = format.format(size / 1024f / 1024f) + " MB";
        } else {
            sizeText = format.format(size / 1024f / 1024f / 1024f) + " GB";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        // The count covers every entry in the folder, subfolders included.
        builder.setMessage("Files:  " + folder.listFiles().length + "\n\nSize:   " + sizeText);
        builder.setPositiveButton("ok", null);
        builder.show();
    }

    /**
     * Unhides (moves each file, without its ".lock" suffix, into destPath) or, with a null
     * destPath, deletes the folder's files, then removes the folder itself.
     */
    private class FolderTask extends AsyncTask<Void, Integer, Void> {
        File folder;
        String destPath;
        /**
         * A listing taken when the task is built; entries added afterwards are not processed.
         */
        File[] files;
        /**
         * Collects only the destinations of successful moves, which are handed to the media
         * scanner at the end.
         */
        ArrayList<String> movedPaths = new ArrayList<>();
        AlertDialog progressDialog;
        ProgressBar progressBar;
        TextView progressText, percentText;

        FolderTask(File folder, String destPath) {
            this.folder = folder;
            this.destPath = destPath;
            files = folder.listFiles();
        }

        @Override
        protected void onPreExecute() {
            View view = getLayoutInflater().inflate(R.layout.dialog_copy_progress, null);
            progressBar = view.findViewById(R.id.dialog_progress_bar);
            progressText = view.findViewById(R.id.progress_text);
            percentText = view.findViewById(R.id.percent_text);
            // The maximum equals the file count, so each publishProgress(i + 1) advances the bar
            // by one step.
            progressBar.setMax(files.length);
            AlertDialog.Builder builder = new AlertDialog.Builder(CompassVideoFoldersActivity.this);
            builder.setTitle(destPath == null ? "Deleting..." : "Unhiding...");
            builder.setMessage("Please wait..");
            builder.setView(view);
            progressDialog = builder.create();
            // Not cancelable, so the user waits until the whole batch has finished.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (destPath != null) {
                // mkdirs also creates missing parent directories. Its result is not checked, so a
                // failure shows only as failed moves below.
                new File(destPath).mkdirs();
            }
            for (int i = 0; i < files.length; i++) {
                if (destPath == null) {
                    files[i].delete();
                } else {
                    String name = files[i].getName();
                    // Strips a ".lock" suffix in any case, so clip.mp4.lock becomes clip.mp4. The
                    // length check requires at least one character before the suffix, so a file
                    // named only ".lock" keeps its name.
                    if (name.length() > 5 && name.substring(name.length() - 5).equalsIgnoreCase(".lock")) {
                        name = name.substring(0, name.length() - 5);
                    }
                    File dest = new File(destPath, name);
                    // On a clash, a number is prefixed to the name: clip.mp4, then 1clip.mp4,
                    // 2clip.mp4 and so on up to 499clip.mp4, which is used even if it exists.
                    for (int s = 1; s < 500 && dest.exists(); s++) {
                        dest = new File(destPath, s + name);
                    }
                    try {
                        // moveFile renames, or copies and then deletes. An IOException leaves the
                        // file in the vault folder, and it is not recorded as moved.
                        FileUtils.moveFile(files[i], dest);
                        movedPaths.add(dest.getAbsolutePath());
                    } catch (IOException ignored) {
                    }
                }
                // Progress counts every file processed, whether or not it was moved.
                publishProgress(i + 1);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            progressText.setText(values[0] + "/" + files.length);
            // Integer division: 3 of 7 files gives 300 / 7 = 42%.
            percentText.setText(values[0] * 100 / files.length + "%");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // Scanning the new paths lets other media apps see the unhidden videos; after a delete
            // the array is empty.
            MediaScannerConnection.scanFile(getApplicationContext(), movedPaths.toArray(new String[0]), null, null);
            // File.delete removes only an empty directory, so a folder that still holds files that
            // failed to move stays.
            folder.delete();
            loadFolders();
        }
    }

    /**
     * One folder tile: the name with its file count, and the last listed video as thumbnail.
     */
    class FolderGridAdapter extends RecyclerView.Adapter<FolderGridAdapter.FolderViewHolder> {

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FolderViewHolder(getLayoutInflater().inflate(R.layout.item_audio_folder, parent, false));
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            // A new File is made at bind time; it is final so the listeners below act on this
            // folder.
            final File folder = new File(folders.get(position).getPath());
            // Listed on every bind, on the main thread.
            File[] files = folder.listFiles();
            int count = files == null ? 0 : files.length;
            holder.nameText.setText(folder.getName() + " \u2022 " + count);
            if (count > 0) {
                // The thumbnail is the last entry in listFiles order, which is not sorted here.
                Glide.with(CompassVideoFoldersActivity.this).load(files[count - 1].getAbsolutePath()).centerCrop().placeholder(R.drawable.error_logo).into(holder.thumbnail);
            } else {
                holder.thumbnail.setImageResource(R.drawable.ic_folder);
            }
            // Only the thumbnail reacts to taps and long presses, not the label.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The folder is passed in the "folderPath" extra.
                    startActivity(new Intent(CompassVideoFoldersActivity.this, CompassVideosHiddenActivity.class).putExtra("folderPath", folder.getAbsolutePath()));
                }
            });
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showOptions(folder);
                    // Returning true consumes the long press, so no tap follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        class FolderViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView nameText;

            FolderViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.folder_thumb);
                nameText = itemView.findViewById(R.id.folder_label);
            }
        }
    }
}
