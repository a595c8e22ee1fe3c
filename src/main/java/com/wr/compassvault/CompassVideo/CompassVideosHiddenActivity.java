/*
 * Shows the files of one vault folder as a three-column grid of videos and lets the user select
 * some of them to delete, share, unhide into a visible folder, or move to a sibling vault folder.
 * The folder path comes from the shared AdsManager.currentFolderPath, and LoadTask lists it on a
 * background thread, sorts the entries newest first and hands them to the VideoAdapter. Each file
 * task starts from a copy of adapter.videos in workingVideos and walks the adapter items whose
 * state is View.VISIBLE, which marks them as selected. It removes each handled item from
 * workingVideos and, when done, passes workingVideos back to the adapter as the new list. Hidden
 * files carry a ".lock" suffix; sharing strips it for a while and onDestroy puts it back.
 */
package com.wr.compassvault.CompassVideo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextError;
import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.FolderPicker;
import com.wr.compassvault.CompassUtils.StatusSaverStorage;
import com.wr.compassvault.R;

import org.apache.commons.io.FileUtils;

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

public class CompassVideosHiddenActivity extends CompassBaseActivity implements android.view.View.OnClickListener {
    /**
     * Count of selected items. It shows in the title as "count/total", and it sets the maximum and
     * the divisor of every task's progress dialog; selectAll, clearSelection and exitSelectionMode
     * set it here.
     */
    public int selectedCount = 0;
    /**
     * Scratch list shared by every task: it is filled before a task runs, loses each item the task
     * handles, is passed to adapter.setVideos, and is then cleared.
     */
    ArrayList<VideoItem2> workingVideos;
    /**
     * True while the selection bar is shown; it decides which menu items are visible and what back
     * and the selection menu item do.
     */
    boolean selectionMode;
    LinearLayout selectionBar;
    /**
     * Index into both the sorted names and the sorted paths lists of the folder picker; it is
     * reset to 0 on each opening to match the preselected first row.
     */
    int selectedFolderIndex;
    VideoAdapter adapter;
    String folderName;
    private EditText pathInput;
    RecyclerView recyclerView;
    ImageView selectAllButton;
    ImageView deleteButton;
    ImageView shareButton;
    ImageView unhideButton;
    TextView emptyText;
    /**
     * Destination folder read by UnhideTask. It is set when the unhide dialog opens and replaced
     * only by the browse callback, so UnhideTask uses this field rather than pathInput's text.
     */
    private String destPath;
    StatusSaverStorage storage;
    Toolbar toolbar;
    /**
     * Destination paths collected by UnhideTask. A new list is made in its onPreExecute, and
     * scanFilesForMedia passes the list to the media scanner and then empties it.
     */
    List<String> pathsToScan;

    /**
     * Binds the view fields. It must run before initFolder, which writes the toolbar title.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        selectionBar = findViewById(R.id.layout_status_selection);
        selectAllButton = findViewById(R.id.btn_select_all);
        deleteButton = findViewById(R.id.btn_delete);
        shareButton = findViewById(R.id.btn_share);
        unhideButton = findViewById(R.id.btn_unhide);
        toolbar = findViewById(R.id.toolbar);
        emptyText = findViewById(R.id.lbl_empty);
    }


    /**
     * Errors are swallowed, so a failed fallback move leaves the source in place with no message
     * shown; it returns false then.
     */
    private boolean moveFileQuietly(File src, File dest) {
        try {
            moveFile(src.getAbsolutePath(), dest.getAbsolutePath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With nothing selected it only shows a toast. Otherwise it asks for confirmation in a dialog
     * at the bottom of the screen that does not dim the screen, and DeleteTask runs only on the
     * positive button.
     */
    private void confirmDelete() {
        if (selectedCount > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(CompassVideosHiddenActivity.this,
                    R.style.DialogTheme);
            dialog.setMessage("sure want to delete?");
            dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // DeleteTask has no onPreExecute snapshot of its own, so workingVideos must be
                    // filled from adapter.videos here; otherwise onPostExecute would hand the
                    // adapter an empty or stale list.
                    if (workingVideos == null) {
                        workingVideos = new ArrayList<VideoItem2>();
                    } else {
                        workingVideos.clear();
                    }

                    workingVideos.addAll(adapter.videos);
                    DeleteTask task = new DeleteTask();
                    task.execute();
                }
            });
            dialog.setNegativeButton("cancel", null);
            Dialog confirmDialog = dialog.create();
            Window window = confirmDialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.gravity = Gravity.BOTTOM;
            // Clears only the dim bit in the window flags, keeping the grid behind the dialog at
            // full brightness.
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
            confirmDialog.show();
        } else {
            AdsManager.showShortToast(this, "Select video first");
        }
    }

    /**
     * Marks every item as unselected (View.GONE), then redraws the title, e.g. "0/12", and the
     * grid.
     */
    private void clearSelection() {
        for (VideoItem2 item : adapter.videos) {
            item.setState(View.GONE);
            selectedCount = 0;
        }
        updateSelectionTitle();
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists every entry in the parent of the current folder, the current folder itself included,
     * and offers the entries as single-choice move targets. OK either ends selection, when the
     * current folder is picked, or starts a MoveTask to the chosen path.
     */
    private void showFolderPicker() {
        selectedFolderIndex = 0;
        final ArrayList<String> paths = new ArrayList<String>();
        final ArrayList<String> names = new ArrayList<String>();
        File[] files = new File(new File(AdsManager.currentFolderPath).getParent()).listFiles();
        for (File file : files) {
            names.add(file.getName());
            paths.add(file.getAbsolutePath());
        }
        // Names and paths are sorted separately with the same case-insensitive comparator. All
        // paths share one parent prefix, so both lists end up in the same order: for "Trips" and
        // "art" under "/v", names become ["art","Trips"] and paths ["/v/art","/v/Trips"], keeping
        // index i aligned in both.
        Collections.sort(names, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        Collections.sort(paths, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });
        AlertDialog.Builder dialog = new AlertDialog.Builder(CompassVideosHiddenActivity.this);
        dialog.setTitle("Select folder");
        dialog.setSingleChoiceItems(names.toArray(new String[names.size()]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolderIndex = which;
            }
        });
        dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the folder already open moves nothing; it just drops the selection.
                if (folderName.equals(names.get(selectedFolderIndex))) {
                    clearSelection();
                    exitSelectionMode();
                } else {
                    // The path at the same index as the chosen name, which the sorting above keeps
                    // in step.
                    MoveTask task = new MoveTask(paths.get(selectedFolderIndex));
                    task.execute();
                }
            }
        });
        dialog.setNegativeButton("cancel", null);
        dialog.create().show();
    }

    /**
     * AdsManager.currentFolderPath holds the open folder's path. Without a "folderPath" extra, the
     * value from the last launch is reused. The title is the last path segment, so
     * "/a/Vault/Trips" gives "Trips".
     */
    private void initFolder() {
        if (getIntent().getExtras() != null) {
            AdsManager.currentFolderPath = getIntent().getExtras().getString("folderPath");
        }
        String[] labels = AdsManager.currentFolderPath.split("/");
        folderName = labels[labels.length - 1];

        toolbar.setTitle(folderName);
    }

    private void setClickListeners() {
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        unhideButton.setOnClickListener(this);
    }

    /**
     * The banner stays hidden until onAdLoaded makes it visible, so a failed load leaves no empty
     * space.
     */
    private void loadBannerAd() {
        final BannerView bannerView = findViewById(R.id.appnext_banner2);
        bannerView.setVisibility(View.GONE);
        BannerAdRequest adRequest = new BannerAdRequest();
        bannerView.loadAd(adRequest);
        bannerView.setBannerListener(new BannerListener() {
            public void onAdLoaded(String bannerId) {
                super.onAdLoaded(bannerId);
                bannerView.setVisibility(View.VISIBLE);
            }

            public void onError(AppnextError appnextError) {
                super.onError(appnextError);
            }
        });
    }

    /**
     * Runs on LoadTask's background thread. It appends one unselected item for each entry in the
     * folder, with no filter by type, so a missing or empty folder leaves workingVideos empty.
     */
    private void loadVideosFromFolder() {
        File directory = new File(AdsManager.currentFolderPath);
        if (directory.exists()) {
            File[] files = directory.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    workingVideos.add(new VideoItem2(file.getAbsolutePath(), View.GONE));
                }
            }
        }
    }

    private void scanFilesForMedia() {
        // The paths are copied into an array before the list is cleared, so the scanner gets them
        // even though pathsToScan is emptied right away; the completion callback does nothing.
        String[] paths = pathsToScan.toArray(new String[pathsToScan.size()]);
        this.pathsToScan.clear();
        MediaScannerConnection.scanFile(getApplicationContext(), paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Marks every item as selected and sets the count to the list size, so 7 videos give the title
     * "7/7".
     */
    private void selectAll() {
        for (VideoItem2 item : adapter.videos) {
            item.setState(View.VISIBLE);
            selectedCount = adapter.videos.size();
        }
        updateSelectionTitle();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shares at most 10 selected videos (selectedCount < 11). Each selected file loses its ".lock"
     * suffix before sharing so receiving apps see the real name, e.g. "clip.mp4.lock" becomes
     * "clip.mp4". The renamed path goes into AdsManager.sharedUnlockedPaths so onDestroy can add the suffix
     * back.
     */
    private void shareSelected() {
        // The list is static in AdsManager and created lazily, so paths renamed by several shares
        // pile up until onDestroy restores them all.
        if (AdsManager.sharedUnlockedPaths == null) {
            AdsManager.sharedUnlockedPaths = new ArrayList<>();
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (selectedCount > 0) {
            // Allows 1 to 10 selected files; 11 or more only show a toast.
            if (selectedCount < 11) {
                for (int i = 0; i < adapter.videos.size(); i++) {
                    if (adapter.videos.get(i).getState() == View.VISIBLE) {
                        File f = new File(adapter.videos.get(i).getPath());
                        String fName = f.getParent();
                        String nName = f.getName();
                        // Strips the suffix only when something is left in front of it; a file
                        // named just ".lock" keeps its name.
                        if (nName.length() > 5) {
                            if (nName.substring(nName.length() - 5).equalsIgnoreCase(".lock")) {
                                nName = nName.substring(0, nName.length() - 5);// remove extension
                            }
                        }

                        File n = new File(fName, nName);
                        // The adapter item still stores the ".lock" path, so after this rename the
                        // file sits at the stripped name. MoveTask, UnhideTask and DeleteTask look
                        // for it there when the stored path does not exist.
                        f.renameTo(n);
                        if (!AdsManager.sharedUnlockedPaths.contains(n.getAbsolutePath())) {
                            AdsManager.sharedUnlockedPaths.add(n.getAbsolutePath());
                        }
                        uris.add(Uri.fromFile(n));
                    }
                }
                Intent sendIntent = new Intent();
                // A single file is sent with ACTION_SEND and one stream extra; two or more use
                // ACTION_SEND_MULTIPLE with a list of streams.
                if (uris.size() == 1) {
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM,
                            uris.get(0));
                } else {
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM, uris);
                }
                sendIntent.setType("video/*");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, "Share with"));
            } else {
                AdsManager.showShortToast(this, "Maximum 10 files limit for share");
                onResume();
            }
        } else {
            AdsManager.showShortToast(this, "Select video first");
        }
    }

    private void sortByDate() {
        Collections.sort(workingVideos, new Comparator<VideoItem2>() {
            @Override
            public int compare(VideoItem2 l, VideoItem2 r) {
                if (l != null && r != null) {
                    File leftFile = new File(l.getPath());
                    File rightFile = new File(r.getPath());
                    long fl = rightFile.lastModified() - leftFile.lastModified();
                    if (fl > 0L) {
                        return 1;
                    }
                    if (fl == 0L) {
                        return 0;
                    }
                }
                return -1;
            }
        });
    }

    /**
     * The suggested destination is "<external dir>/<folderName>" when AdsManager.decoyMode is
     * set, and "<storage root>/<folderName>" otherwise. Choosing a folder with the browse button
     * replaces both the shown text and destPath.
     */
    private void showUnhideDialog() {

        if (selectedCount > 0) {
            storage = new StatusSaverStorage();
            storage.init();
            if (AdsManager.decoyMode) {
                destPath = storage.getExternalDir() + "/" + folderName;
            } else {
                destPath = storage.getStorageRootDir() + "/" + folderName;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(CompassVideosHiddenActivity.this,
                    R.style.DialogTheme);
            dialog.setMessage("Select the folder where you want to unhide?");
            View view = getLayoutInflater().inflate(R.layout.dialog_unhide, null);
            pathInput = view.findViewById(R.id.edt_path);
            ImageView browseButton = view.findViewById(R.id.btn_browse);
            pathInput.setText(destPath);
            pathInput.setSelection(pathInput.getText().toString().length());
            dialog.setView(view);
            dialog.setPositiveButton("Unhide", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (workingVideos == null) {
                        workingVideos = new ArrayList<VideoItem2>();
                    } else {
                        workingVideos.clear();
                    }

                    workingVideos.addAll(adapter.videos);
                    UnhideTask task = new UnhideTask();
                    task.execute();
                }
            });
            dialog.setNegativeButton("cancel", null);
            Dialog confirmDialog = dialog.create();
            Window window = confirmDialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.gravity = Gravity.BOTTOM;
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
            confirmDialog.show();
            browseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FolderPicker picker = new FolderPicker();
                    picker.setListener(new FolderPicker.FolderSelectedListener() {
                        @Override
                        public String onFolderSelected(String pathSelected) {
                            // set Text
                            if (!pathSelected.equalsIgnoreCase("")) {
                                pathInput.setText(pathSelected);
                                pathInput.setSelection(pathInput.getText().toString().length());
                                destPath = pathSelected;
                            }
                            return null;
                        }
                    });
                    picker.showFolderPicker(CompassVideosHiddenActivity.this);
                }
            });
        } else {
            AdsManager.showShortToast(this, "Select video first");
        }
    }

    /**
     * Resets the count, restores the folder name as title, hides the selection bar and rebuilds
     * the menu. It does not reset item states, so callers that want items unselected call
     * clearSelection first; the tasks call it after failed items were already set back to
     * View.GONE.
     */
    public void exitSelectionMode() {
        selectedCount = 0;
        adapter.exitSelectionMode();
        toolbar.setTitle(folderName);
        selectionMode = false;
        selectionBar.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * The title switches to "count/total" and the menu is rebuilt to show the selection-mode item.
     */
    public void enterSelectionMode() {
        adapter.enterSelectionMode();
        updateSelectionTitle();
        selectionMode = true;
        selectionBar.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    public void updateSelectionTitle() {
        // For example, 3 selected out of 12 gives "3/12".
        toolbar.setTitle(selectedCount + "/" + adapter.videos.size());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 555 is the request code used when opening the albums screen from the menu. On return,
        // the grid reloads from whatever AdsManager.currentFolderPath then holds.
        if (requestCode == 555) {
            new LoadTask().execute();
        }
    }

    public void onBackPressed() {
        try {
            // Back first leaves selection mode and only closes the screen when no selection is
            // active; any exception falls back to closing.
            if (selectionMode) {
                clearSelection();
                exitSelectionMode();
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }

    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete:
                confirmDelete();
                return;
            case R.id.btn_select_all:
                // Acts as a toggle: when every item is selected it clears them all, otherwise it
                // selects all. With an empty grid, 0 equals 0, so it clears.
                if (selectedCount == adapter.videos.size()) {
                    clearSelection();
                } else {
                    selectAll();
                }
                return;
            case R.id.btn_share:
                shareSelected();
                return;
            case R.id.btn_unhide:
                showUnhideDialog();
                return;
            default:
                return;
        }
    }

    /**
     * Setup order matters: views are bound before initFolder sets the title, the toolbar becomes
     * the action bar, then the listeners, the ad and the first background load follow.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_videos_hidden);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        initViews();
        initFolder();
        setSupportActionBar(toolbar);
        setClickListeners();
        loadBannerAd();
        LoadTask task = new LoadTask();
        task.execute();
    }

    /**
     * Items are addressed by position in the menu resource. Item 0 shows only when the grid has
     * videos, item 1 only outside selection mode, and item 2 only inside it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_action_bar, menu);
        if (selectionMode) {
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(true);

        } else {
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(false);
        }
        if (adapter != null && adapter.videos != null) {
            if (adapter.videos.size() > 0) {
                menu.getItem(0).setVisible(true);
            } else {
                menu.getItem(0).setVisible(false);
            }
        }else{
            menu.getItem(0).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Renames every file stripped by shareSelected back to its locked name, e.g. "clip.mp4" to
     * "clip.mp4.lock". It then drops the shared list so the next share starts empty.
     */
    protected void onDestroy() {
        if (AdsManager.sharedUnlockedPaths != null && AdsManager.sharedUnlockedPaths.size() > 0) {
            for (String path : AdsManager.sharedUnlockedPaths) {
                File f = new File(path);
                String fName = f.getParent();
                String nName = f.getName();
                File n = new File(fName, nName + ".lock");
                f.renameTo(n);
            }
            AdsManager.sharedUnlockedPaths.clear();
            AdsManager.sharedUnlockedPaths = null;
        }
        super.onDestroy();
    }

    /**
     * The selection item toggles selection mode, and entering it needs at least one video. Each
     * branch falls through to the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_folder:
                showFolderPicker();
                break;
            case R.id.menu_home:
                startActivityForResult(new Intent(this, CompassVideoAlbumsActivity.class), 555);
                break;
            case R.id.menu_selection:
                if (selectionMode) {
                    clearSelection();
                    exitSelectionMode();
                } else if (adapter.videos.size() > 0) {
                    enterSelectionMode();
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Copies the file at inputPath to outputPath in 1 KB chunks, then deletes the source. The
     * delete runs only after the copy loop finishes, so if reading or writing throws, the source
     * stays where it was.
     */
    public void moveFile(String inputPath, String outputPath) throws IOException {
        InputStream in = new FileInputStream(inputPath);
        try {
            OutputStream out = new FileOutputStream(outputPath);
            try {
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop; an empty source copies
                // nothing and is still deleted.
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

    /**
     * Moves the selected videos into targetFolder under their locked names and shows a
     * non-cancelable progress dialog. onPreExecute snapshots the list, doInBackground moves files,
     * and onPostExecute shows what is left.
     */
    public class MoveTask extends AsyncTask<Void, String, Void> {
        AlertDialog progressDialog;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        TextView progressText;
        TextView percentText;
        String targetFolder;

        public MoveTask(String targetFolder) {
            this.targetFolder = targetFolder;
        }

        @Override
        protected Void doInBackground(Void... objects) {

            int count = 0;
            for (int i = 0; i < adapter.videos.size(); i++) {
                if (adapter.videos.get(i).getState() == View.VISIBLE) {
                    String src = adapter.videos.get(i).getPath();
                    String fileName = new File(src).getName();
                    File targetDir = new File(targetFolder);
                    // mkdir creates only the last path segment, so the parent of targetFolder must
                    // already exist.
                    if (!targetDir.exists()) {
                        targetDir.mkdir();
                    }
                    String destFileName = targetDir + "/" + fileName;
                    // check if file exists with same name
                    int s = 1;
                    while (s < 500) {
                        if (!new File(destFileName).exists()) {
                            break;
                        }
                        destFileName = targetDir + "/" + s + fileName;
                        s++;
                    }
                    File source = new File(adapter.videos.get(i).getPath());
                    // A stored path that no longer exists means shareSelected stripped the suffix,
                    // so the file is looked for at the name without ".lock".
                    if (!source.exists()) {
                        String fName = source.getName();
                        if (fName.length() > 5) {
                            if (fName.substring(fName.length() - 5).equalsIgnoreCase(".lock")) {
                                fName = fName.substring(0, fName.length() - 5);
                            }
                        }
                        source = new File(source.getParent(), fName);
                    }

                    File destination = new File(destFileName);
                    try {
                        // If this copy throws IOException, moveFileQuietly copies and deletes the
                        // source instead. If that moves it, the item is removed from the working
                        // list, so it leaves this folder's grid; if not, it stays there, unselected
                        // and not counted.
                        FileUtils.moveFile(source, destination);
                        workingVideos.remove(adapter.videos.get(i));
                    } catch (IOException e2) {
                        if (!moveFileQuietly(source, destination)) {
                            adapter.videos.get(i).setState(View.GONE);
                            continue;
                        }
                        workingVideos.remove(adapter.videos.get(i));

                    }
                    // Only successful moves are counted, so the progress can end below
                    // selectedCount when some files stay behind.
                    count++;
                    publishProgress(count + "");
                    // Each moved file is passed to the media scanner at its new path; the callback
                    // is empty.
                    MediaScannerConnection.scanFile(CompassVideosHiddenActivity.this, new String[]{destFileName}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                }
            }
            return null;
        }

        /**
         * Dismissal is guarded and its exceptions ignored. The adapter then gets the unmoved
         * items, and an empty folder shows the hint text.
         */
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
            }

            adapter.setVideos(workingVideos);
            workingVideos.clear();
            if (adapter.videos.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Tap on (+) icon to hide videos");
            }
            exitSelectionMode();
        }

        /**
         * Turns the count string into bar progress, "n/selected" and a whole percentage: 3 of 8
         * gives "3/8" and (3*100)/8 = 37%. Any exception, including division by a zero count, is
         * ignored.
         */
        protected void onProgressUpdate(String... paths) {
            super.onProgressUpdate(paths);
            try {
                progressBar.setProgress(Integer.parseInt(paths[0]));
                progressText.setText(paths[0] + "/" + selectedCount);
                int percentage = (Integer.parseInt(paths[0]) * 100) / selectedCount;
                percentText.setText(percentage + "%");
            } catch (Exception e) {
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (workingVideos == null) {
                workingVideos = new ArrayList<VideoItem2>();
            } else {
                workingVideos.clear();
            }
            // MoveTask takes its own snapshot here, since showFolderPicker does not fill
            // workingVideos before starting it.
            workingVideos.addAll(adapter.videos);
            dialogBuilder = new AlertDialog.Builder(CompassVideosHiddenActivity.this);
            dialogBuilder.setTitle("Moving...");
            dialogBuilder.setMessage("Please wait..");
            View view = getLayoutInflater().inflate(R.layout.dialog_copy_progress, null);
            dialogBuilder.setView(view);
            this.progressBar = view.findViewById(R.id.dialog_progress_bar);
            this.progressText = view.findViewById(R.id.progress_text);
            this.percentText = view.findViewById(R.id.percent_text);
            progressText.setText("0/" + selectedCount);
            percentText.setText("0%");
            progressBar.setMax(selectedCount);
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Deletes the selected files with the same progress dialog flow; workingVideos must already
     * hold the full list, which confirmDelete provides.
     */
    private class DeleteTask extends AsyncTask<Void, String, Void> {
        AlertDialog progressDialog;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        TextView progressText;
        TextView percentText;

        @Override
        protected Void doInBackground(Void... params) {
            int count = 0;
            for (int i = 0; i < adapter.videos.size(); i++) {
                if (adapter.videos.get(i).getState() == View.VISIBLE) {
                    File file = new File(adapter.videos.get(i).getPath());
                    String nName = file.getName();
                    // Deletes the stored path if it exists, otherwise the same name without
                    // ".lock" left by a share. The item is removed and counted whatever delete
                    // returns.
                    if (file.exists()) {
                        file.delete();
                    }else{
                        if (nName.length() > 5) {
                            if (nName.substring(nName.length() - 5).equalsIgnoreCase(".lock")) {
                                nName = nName.substring(0, nName.length() - 5);// remove extension
                            }
                        }
                        File f = new File(file.getParent(), nName);
                        f.delete();
                    }
                    workingVideos.remove(adapter.videos.get(i));
                    count++;
                    publishProgress(count + "");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
            }

            // The adapter keeps only the items not handled, and an empty folder shows the hint
            // text.
            adapter.setVideos(workingVideos);
            workingVideos.clear();
            if (adapter.videos.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Tap on (+) icon to hide videos");
            }
            exitSelectionMode();
            invalidateOptionsMenu();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                // Same progress arithmetic as MoveTask: 5 of 10 gives "5/10" and 50%, with
                // exceptions ignored.
                progressBar.setProgress(Integer.parseInt(values[0]));
                progressText.setText(values[0] + "/" + selectedCount);
                int percentage = (Integer.parseInt(values[0]) * 100) / selectedCount;
                percentText.setText(percentage + "%");
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is non-cancelable, so the user cannot leave while files are being
            // deleted.
            dialogBuilder = new AlertDialog.Builder(CompassVideosHiddenActivity.this);
            dialogBuilder.setTitle("Deleting...");
            dialogBuilder.setMessage("Please wait..");
            View view = getLayoutInflater().inflate(R.layout.dialog_copy_progress, null);
            dialogBuilder.setView(view);
            this.progressBar = view.findViewById(R.id.dialog_progress_bar);
            this.progressText = view.findViewById(R.id.progress_text);
            this.percentText = view.findViewById(R.id.percent_text);
            progressText.setText("0/" + selectedCount);
            percentText.setText("0%");
            progressBar.setMax(selectedCount);
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Moves the selected videos to destPath without their ".lock" suffix so other apps see the
     * real names, then asks the media scanner to index them. workingVideos must already hold the
     * full list, which showUnhideDialog provides.
     */
    public class UnhideTask extends AsyncTask<Void, String, Void> {
        AlertDialog progressDialog;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        TextView progressText;
        TextView percentText;

        @Override
        protected Void doInBackground(Void... objects) {

            int count = 0;
            for (int i = 0; i < adapter.videos.size(); i++) {
                if (adapter.videos.get(i).getState() == View.VISIBLE) {
                    String src = adapter.videos.get(i).getPath();
                    String fileNameWithOutExt = new File(src).getName();
                    // For example, "clip.mp4.lock" is written to destPath as "clip.mp4"; a name
                    // without the suffix keeps its name.
                    if (fileNameWithOutExt.length() > 5) {
                        if (fileNameWithOutExt.substring(fileNameWithOutExt.length() - 5).equalsIgnoreCase(".lock")) {
                            fileNameWithOutExt = fileNameWithOutExt.substring(0, fileNameWithOutExt.length() - 5);// remove extension
                        }
                    }
                    // Only the last segment of destPath is created; an existing destination is
                    // reused.
                    File destDir = new File(destPath);
                    if (!destDir.exists()) {
                        destDir.mkdir();
                    }
                    String destFileName = destDir + "/" + fileNameWithOutExt;
                    // check if file exists with same name
                    int s = 1;
                    // Same counter prefix as MoveTask, applied to the unlocked name: "clip.mp4"
                    // clashes, then "1clip.mp4" is tried.
                    while (s < 500) {
                        if (!new File(destFileName).exists()) {
                            break;
                        }
                        destFileName = destDir + "/" + s + fileNameWithOutExt;
                        s++;
                    }
                    File source = new File(adapter.videos.get(i).getPath());
                    // A missing stored path is retried without ".lock", covering files still
                    // renamed by a share.
                    if (!source.exists()) {
                        String fName = source.getName();
                        if (fName.length() > 5) {
                            if (fName.substring(fName.length() - 5).equalsIgnoreCase(".lock")) {
                                fName = fName.substring(0, fName.length() - 5);
                            }
                        }
                        source = new File(source.getParent(), fName);
                    }

                    File destination = new File(destFileName);
                    try {
                        FileUtils.moveFile(source, destination);
                        workingVideos.remove(adapter.videos.get(i));
                    } catch (IOException e2) {
                        if (!moveFileQuietly(source, destination)) {
                            adapter.videos.get(i).setState(View.GONE);
                            continue;
                        }
                        workingVideos.remove(adapter.videos.get(i));
                    }
                    // Only files that were actually moved are queued for the media scanner and
                    // counted.
                    pathsToScan.add(destFileName);
                    count++;
                    publishProgress(count + "");

                }
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
            }

            // The scan runs on the main thread after every move has finished, using the paths
            // collected in doInBackground.
            scanFilesForMedia();
            adapter.setVideos(workingVideos);
            workingVideos.clear();
            if (adapter.videos.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Tap on (+) icon to hide videos");
            }
            exitSelectionMode();
            invalidateOptionsMenu();
        }

        protected void onProgressUpdate(String... paths) {
            super.onProgressUpdate(paths);
            try {
                progressBar.setProgress(Integer.parseInt(paths[0]));
                // Same progress math as the other tasks: 2 of 4 gives "2/4" and 50%.
                progressText.setText(paths[0] + "/" + selectedCount);
                int percentage = (Integer.parseInt(paths[0]) * 100) / selectedCount;
                percentText.setText(percentage + "%");
            } catch (Exception e) {
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list each run, so scanFilesForMedia scans only this run's destinations.
            pathsToScan = new ArrayList<String>();
            dialogBuilder = new AlertDialog.Builder(CompassVideosHiddenActivity.this);
            dialogBuilder.setTitle("Unhiding...");
            dialogBuilder.setMessage("Please wait..");
            View view = getLayoutInflater().inflate(R.layout.dialog_copy_progress, null);
            dialogBuilder.setView(view);
            this.progressBar = view.findViewById(R.id.dialog_progress_bar);
            this.progressText = view.findViewById(R.id.progress_text);
            this.percentText = view.findViewById(R.id.percent_text);
            progressText.setText("0/" + selectedCount);
            percentText.setText("0%");
            progressBar.setMax(selectedCount);
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Lists the current folder in the background behind a transparent, non-cancelable spinner,
     * then shows the result in the grid. It runs at creation and again when the albums screen
     * returns.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog loadingDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // Fills workingVideos, which onPreExecute has just emptied, so a reload does not
            // duplicate items.
            loadVideosFromFolder();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            } catch (Exception e) {
            }

            if (workingVideos != null) {
                try {
                    // Sorting is skipped for fewer than two items, and any exception from it is
                    // ignored, leaving the items in listing order.
                    if (workingVideos.size() > 1) {
                        sortByDate();
                    }
                }catch (Exception e){

                }

                // The first load creates the adapter and the 3-column grid; later loads only
                // replace the adapter's list.
                if (adapter == null) {
                    adapter = new VideoAdapter(CompassVideosHiddenActivity.this);
                    adapter.setVideos(workingVideos);
                    recyclerView.setLayoutManager(new GridLayoutManager(CompassVideosHiddenActivity.this, 3));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setVideos(workingVideos);
                }
                workingVideos.clear();

                // The hint text shows only when the folder has no entries.
                if (adapter.videos.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("Tap on (+) icon to hide videos");
                }

                invalidateOptionsMenu();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before listing so items from an earlier load do not repeat.
            if (workingVideos == null) {
                workingVideos = new ArrayList<VideoItem2>();
            } else {
                workingVideos.clear();
            }
            dialogBuilder = new AlertDialog.Builder(CompassVideosHiddenActivity.this, R.style.TransparentProgressDialog);
            View view = getLayoutInflater().inflate(R.layout.progress_layout, null);
            dialogBuilder.setView(view);
            loadingDialog = dialogBuilder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }
}
