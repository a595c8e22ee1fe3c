/*
 * Shows the files of one hidden folder in a three-column grid and lets the user select them to
 * delete, share, unhide into a visible folder, or move to a sibling hidden folder. The folder path
 * comes from the launching intent and is stored in the shared AdsManager.currentFolderPath.
 * LoadTask lists that folder off the main thread, sorts it newest first and hands the list to
 * HiddenImageAdapter. Selection is kept on each HiddenImageItem as a visibility value, with
 * VISIBLE meaning selected, and selectedCount tracks it for titles and progress. Each bulk action
 * copies adapter.items into the working list items, runs an AsyncTask that removes the handled
 * entries, sets the trimmed list back on the adapter and leaves selection mode. Files unlocked for
 * sharing get their .lock suffix back in onDestroy.
 */
package com.wr.compassvault.CompassImage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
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

/**
 * Implements View.OnClickListener itself, so the four bottom-bar buttons share one onClick that
 * switches on the view id.
 */
public class CompassImageHiddenActivity extends CompassBaseActivity implements View.OnClickListener {

    /**
     * Number of items marked selected. It is the title numerator, the progress-bar maximum and the
     * divisor for percentages, so it must be current before any bulk task starts.
     */
    public int selectedCount = 0;
    /**
     * Last segment of the current folder path. It is used as the normal toolbar title, as the
     * default unhide folder name and to spot a move to the same folder.
     */
    String folderName;
    /**
     * Null until the first LoadTask finishes, which is why onCreateOptionsMenu checks it before
     * reading adapter.items.
     */
    HiddenImageAdapter adapter;
    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * Drives which menu items onCreateOptionsMenu shows, and whether back leaves selection or
     * finishes.
     */
    boolean selectionMode;
    LinearLayout bottomBar;
    ImageView selectAllButton;
    ImageView shareButton;
    ImageView deleteButton;
    ImageView unhideButton;
    TextView emptyView;
    /**
     * Working copy of the grid list. It is filled by LoadTask or copied from adapter.items before
     * a bulk task, trimmed by that task, passed to adapter.setItems, and then cleared.
     */
    ArrayList<HiddenImageItem> items;
    /**
     * Destination paths collected by UnhideTask. They are handed to the media scanner after the
     * run and then emptied.
     */
    List<String> unhiddenPaths;
    StatusSaverStorage storage;
    /**
     * Target folder for unhiding. showUnhideDialog sets a default, and the folder picker or the
     * text field can replace it before UnhideTask reads it.
     */
    String destinationPath;
    private EditText pathInput;
    /**
     * Index shared by the sorted names and paths lists of the folder chooser. It is reset to 0 to
     * match the row the dialog shows checked at first.
     */
    int selectedFolder;

    /**
     * Copy-then-delete used when the other move throws. Returns false if it throws, so the caller
     * can tell whether the file moved.
     */
    private boolean moveFileSafe(File source, File dest) {
        // copyAndDelete throws when opening, reading or writing fails, and any exception is turned
        // into false here.
        try {
            copyAndDelete(source.getAbsolutePath(), dest.getAbsolutePath());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Asks for confirmation before deleting the selected files. With nothing selected it only
     * shows a toast and starts no task.
     */
    private void confirmDelete() {
        if (selectedCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("sure want to delete?");
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Takes a snapshot of the adapter list, so DeleteTask can remove entries from
                    // items while it walks adapter.items by index.
                    if (items == null) {
                        items = new ArrayList<>();
                    } else {
                        items.clear();
                    }
                    items.addAll(adapter.items);
                    new DeleteTask().execute();
                }
            });
            builder.setNegativeButton("cancel", null);
            Dialog dialog = builder.create();
            // Pins the dialog to the bottom of the screen and clears the dim flag, so the grid
            // behind it stays undimmed.
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            dialog.show();
        } else {
            AdsManager.showShortToast(CompassImageHiddenActivity.this, "Select image first");
        }
    }

    /**
     * Clears every item's selection flag, resets the count and refreshes both the title and the
     * grid.
     */
    private void hideCheckboxes() {
        for (HiddenImageItem item : adapter.items) {
            item.setVisibility(View.GONE);
            selectedCount = 0;
        }
        updateTitle();
        adapter.notifyDataSetChanged();
    }

    /**
     * Offers as move targets every entry in the parent of the current hidden folder, the current
     * folder included.
     */
    private void showFolderChooser() {
        selectedFolder = 0;
        File directory = new File(new File(AdsManager.currentFolderPath).getParent());
        File[] files = directory.listFiles();
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> paths = new ArrayList<String>();

        for (File file : files) {
            names.add(file.getName());
            paths.add(file.getAbsolutePath());
        }

        // Names and paths are sorted separately with the same case-insensitive order. The OK
        // handler then reads both lists at the same selectedFolder index.
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        Collections.sort(paths, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(CompassImageHiddenActivity.this);
        builder.setTitle("Choose folder");
        // Row 0 starts checked, matching selectedFolder = 0, so pressing OK without tapping a row
        // picks the first name.
        builder.setSingleChoiceItems(names.toArray(new CharSequence[names.size()]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolder = which;
            }
        });
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing the folder already open moves nothing; the selection is only cleared
                // and selection mode ends.
                if (folderName.equals(names.get(selectedFolder))) {
                    hideCheckboxes();
                    exitSelectionMode();
                } else {
                    // MoveTask receives the absolute path at the chosen index and takes its own
                    // snapshot of adapter.items in onPreExecute.
                    new MoveTask(paths.get(selectedFolder)).execute();
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * An intent extra replaces the shared path. Without extras, the path left in AdsManager by an
     * earlier screen is reused. The title is the last segment, so /a/b/Trips gives Trips.
     */
    private void readFolderPath() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            AdsManager.currentFolderPath = getIntent().getExtras().getString("folderPath");
        }
        String[] values = AdsManager.currentFolderPath.split("/");
        folderName = values[values.length - 1];
        toolbar.setTitle(folderName);
    }

    private void setClickListeners() {
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        unhideButton.setOnClickListener(this);
    }

    // show banner ad
    private void loadBannerAd() {
        // The banner stays GONE until onAdLoaded fires, so a failed load takes up no layout space.
        final BannerView banner = findViewById(R.id.appnext_banner);
        banner.setVisibility(View.GONE);
        BannerAdRequest request = new BannerAdRequest();
        banner.loadAd(request);
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onError(AppnextError error) {
                super.onError(error);
            }

            @Override
            public void onAdLoaded(String bannerId) {
                super.onAdLoaded(bannerId);
                banner.setVisibility(View.VISIBLE);
            }
        });
    }

    // Collect the files of the current hidden folder
    private void loadHiddenFiles() {
        // Runs on the LoadTask worker thread and appends to items, and every entry starts
        // unselected (GONE). A missing folder, a null listing or an empty folder leaves items
        // empty.
        File hiddenDir = new File(AdsManager.currentFolderPath);
        if (hiddenDir.exists()) {
            File[] files = hiddenDir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    HiddenImageItem item = new HiddenImageItem(file.getAbsolutePath(), View.GONE);
                    items.add(item);
                }
            }
        }
    }

    private void notifyMediaScanner() {
        // The paths are copied to an array before the list is cleared, so the scan still receives
        // them. The completion callback does nothing.
        String[] paths = unhiddenPaths.toArray(new String[unhiddenPaths.size()]);
        unhiddenPaths.clear();
        MediaScannerConnection.scanFile(
                getApplicationContext(),
                paths,
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    // mark every image as selected
    private void selectAll() {
        // Marks every item VISIBLE, which is the selected state that the tasks and shareSelected
        // test for, and sets the count to the list size.
        for (HiddenImageItem item : adapter.items) {
            item.setVisibility(View.VISIBLE);
            selectedCount = adapter.items.size();
        }
        updateTitle();
        adapter.notifyDataSetChanged();
    }

    private void shareSelected() {
        if (AdsManager.sharedUnlockedPaths == null) {
            AdsManager.sharedUnlockedPaths = new ArrayList<>();
        }
        ArrayList<Uri> uris = new ArrayList<>();
        if(selectedCount > 0) {
            // At most 10 files can be shared: a selectedCount of 10 goes ahead, and 11 shows the
            // limit toast instead.
            if( selectedCount < 11) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    if (adapter.items.get(i).getVisibility() == View.VISIBLE) {
                        File original = new File(adapter.items.get(i).getPath());
                        String parent = original.getParent();
                        String fileName = original.getName();
                        // The suffix check ignores case and needs a name longer than five
                        // characters. For example, a.jpg.lock (10 characters) becomes a.jpg, while
                        // a file named just .lock keeps its name.
                        if (fileName.length() > 5 && fileName.substring(fileName.length() - 5).equalsIgnoreCase(".lock")) {
                            fileName = fileName.substring(0, fileName.length() - 5);
                        }
                        File newFile = new File(parent, fileName);
                        original.renameTo(newFile);
                        // The contains check keeps a path from being recorded twice when the same
                        // file is shared again before the activity is destroyed.
                        if (!AdsManager.sharedUnlockedPaths.contains(newFile.getAbsolutePath())) {
                            AdsManager.sharedUnlockedPaths.add(newFile.getAbsolutePath());
                        }
                        uris.add(Uri.fromFile(newFile));
                    }
                }
                Intent intent = new Intent();
                // A single URI uses ACTION_SEND with one stream extra, and two or more use
                // ACTION_SEND_MULTIPLE with a parcelable list.
                if (uris.size() == 1) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }

                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Share with"));
            }else{
                AdsManager.showShortToast(CompassImageHiddenActivity.this, "Maximum 10 files limit for share");
            }
        }else {
            AdsManager.showShortToast(CompassImageHiddenActivity.this, "Select image first");
        }
    }

    /**
     * Sorts newest first. diff is file2's time minus file1's, so a newer o2 gives 1 and moves
     * ahead of o1. For example, times 100 and 200 give a diff of 100 and a result of 1.
     */
    private void sortByDate() {
        Collections.sort(items, new Comparator<HiddenImageItem>() {
            @Override
            public int compare(HiddenImageItem o1, HiddenImageItem o2) {
                int ret = -1;
                if (o1 != null && o2 != null) {
                    File file1 = new File(o1.getPath());
                    File file2 = new File(o2.getPath());
                    long diff = file2.lastModified() - file1.lastModified();
                    if (diff > 0) {
                        ret = 1;
                    } else if (diff == 0) {
                        ret = 0;
                    } else {
                        ret = -1;
                    }
                }
                return ret;
            }
        });
    }

    /**
     * Offers a destination folder prefilled with the hidden folder's name. The user can edit the
     * text or pick a folder before confirming.
     */
    private void showUnhideDialog() {
        if(selectedCount > 0) {
            // A fresh StatusSaverStorage is initialised before its directories are read for the
            // default path.
            storage = new StatusSaverStorage();
            storage.init();
            if(AdsManager.decoyMode){
                // The default destination is the hidden folder's name under a base directory
                // chosen by AdsManager.decoyMode.
                destinationPath = storage.getBaseDir() + "/" + folderName;
            }else{
                destinationPath = storage.getSdCardDir() + "/" + folderName;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(CompassImageHiddenActivity.this, R.style.AppCompatAlertDialogStyle);
            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(R.layout.unhide_dialog_layout, null);
            pathInput = view.findViewById(R.id.path_input);
            ImageView selectFolderButton = view.findViewById(R.id.select_folder_button);
            pathInput.setText(destinationPath);
            // Puts the cursor at the end of the prefilled path, so typing extends it.
            pathInput.setSelection(pathInput.getText().toString().length());

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view);
            builder.setMessage("Select the folder where you want to unhide?");

            builder.setPositiveButton("Unhide", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Takes a snapshot of the adapter list for UnhideTask, whose own onPreExecute
                    // does not copy it.
                    if (items == null) {
                        items = new ArrayList<>();
                    } else {
                        items.clear();
                    }
                    items.addAll(adapter.items);
                    // UnhideTask reads destinationPath, taken from pathInput as typed or picked.
                    destinationPath = pathInput.getText().toString();
                    new UnhideTask().execute();
                }
            });
            builder.setNegativeButton("cancel", null);
            Dialog dialog = builder.create();
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);
            dialog.show();

            // The listener is attached after show(). The view belongs to the open dialog, so the
            // picker's callback updates the visible field.
            selectFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final FolderPicker folderPicker = new FolderPicker();
                    folderPicker.setListener(new FolderPicker.FolderSelectedListener() {
                        @Override
                        public String onFolderSelected(String selectedPath) {
                            // An empty selection leaves both the field and destinationPath
                            // unchanged.
                            if (!selectedPath.equalsIgnoreCase("")) {
                                pathInput.setText(selectedPath);
                                pathInput.setSelection(pathInput.getText().toString().length());
                                destinationPath = selectedPath;
                            }
                            return null;
                        }

                    });
                    folderPicker.showFolderPicker(CompassImageHiddenActivity.this);
                }
            });
        }else{
            AdsManager.showShortToast(CompassImageHiddenActivity.this, "Select image first");
        }
    }

    /**
     * Must run before readFolderPath and setSupportActionBar, which both use toolbar.
     */
    private void bindViews() {
        recyclerView = findViewById(R.id.list);
        bottomBar = findViewById(R.id.hidden_bottombar);
        selectAllButton = findViewById(R.id.select_all);
        deleteButton = findViewById(R.id.delete);
        shareButton = findViewById(R.id.share);
        unhideButton = findViewById(R.id.unhide);
        toolbar = findViewById(R.id.toolbar);
        emptyView = findViewById(R.id.empty_view);
    }


    /**
     * Resets the count, restores the folder name as the title, hides the bottom bar and rebuilds
     * the menu, so items 1 and 2 swap back.
     */
    public void exitSelectionMode() {
        selectedCount = 0;
        adapter.exitSelectionMode();
        toolbar.setTitle(folderName);
        selectionMode = false;
        bottomBar.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Rebuilding the menu while selecting hides item 1 and shows item 2, as onCreateOptionsMenu
     * decides from selectionMode.
     */
    public void enterSelectionMode() {
        adapter.enterSelectionMode();
        updateTitle();
        selectionMode = true;
        bottomBar.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    /**
     * The title reads selected/total, for example 3/12 when three of twelve images are selected.
     */
    public void updateTitle() {
        toolbar.setTitle(selectedCount + "/" + adapter.getImageCount());
    }

    @Override
    protected void onActivityResult(final int reqCode, final int resCode, final Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // 555 is the request code that action_add uses to start the albums screen. On return the
        // folder is listed again to pick up newly hidden files.
        if (reqCode == 555) {
            new LoadTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and only a back outside selection mode finishes. Any
        // exception while leaving also finishes the activity.
        try {
            if (selectionMode) {
                hideCheckboxes();
                exitSelectionMode();
            } else {
                finish();
            }
        } catch (Exception ee) {
            finish();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.select_all:
                // The select-all button toggles: when every item is already selected, it clears
                // them all instead.
                if (selectedCount == adapter.items.size()) {
                    hideCheckboxes();
                } else {
                    selectAll();
                }
                break;
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.share:
                shareSelected();
                break;

            case R.id.unhide:
                showUnhideDialog();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_2_activity);
        // empty VM policy, so file:// URIs can be handed to other apps
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        bindViews();
        // Runs after bindViews, because it writes the toolbar title, and before
        // setSupportActionBar.
        readFolderPath();
        setSupportActionBar(toolbar);
        setClickListeners();
        loadBannerAd();
        // LoadTask creates the adapter, so adapter stays null until its onPostExecute runs.
        new LoadTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu items are read by position. Item 0 shows only when the adapter has at least one
        // file, and items 1 and 2 swap with selectionMode.
        getMenuInflater().inflate(R.menu.onshare, menu);
        if (selectionMode) {
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(true);
        } else {
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(false);
        }
        if (adapter != null) {
            if (adapter.items != null) {
                if (adapter.items.size() > 0) {
                    menu.getItem(0).setVisible(true);
                } else {
                    menu.getItem(0).setVisible(false);
                }
            } else {
                menu.getItem(0).setVisible(false);
            }
        } else {
            menu.getItem(0).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // lock again the files that were unlocked for sharing
        if (AdsManager.sharedUnlockedPaths != null && AdsManager.sharedUnlockedPaths.size() > 0) {
            for (String path : AdsManager.sharedUnlockedPaths) {
                File original = new File(path);
                String parent = original.getParent();
                String fileName = original.getName();
                // Appends .lock to the current name, so a.jpg becomes a.jpg.lock in the same
                // folder.
                File newFile = new File(parent, fileName + ".lock");
                original.renameTo(newFile);
            }
            AdsManager.sharedUnlockedPaths.clear();
            // Set to null so the next shareSelected starts a new list.
            AdsManager.sharedUnlockedPaths = null;
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add:
                Intent intent = new Intent(CompassImageHiddenActivity.this, CompassImageAlbumsActivity.class);
                // Uses request code 555, which onActivityResult watches to reload the folder.
                startActivityForResult(intent, 555);
                break;

            case R.id.action_select:
                if (selectionMode) {
                    hideCheckboxes();
                    exitSelectionMode();
                } else {
                    // Selection mode is only entered when there is at least one file; otherwise a
                    // toast explains why.
                    if (adapter.items.size() > 0) {
                        enterSelectionMode();
                    } else {
                        AdsManager.showShortToast(CompassImageHiddenActivity.this, "There is no files for edit");
                    }
                }
                break;

            case R.id.action_move:
                // The move dialog works on the current selectedCount. It does not check for an
                // empty selection here, and MoveTask skips any item not marked VISIBLE.
                showFolderChooser();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the file in 1 KB chunks and deletes the source after the loop. Both streams are
     * closed in finally blocks, even when a read or write throws.
     */
    public void copyAndDelete(String inputPath, String outputPath) throws IOException {
        InputStream in = new FileInputStream(inputPath);
        try {
            OutputStream out = new FileOutputStream(outputPath);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, so the loop stops at the first
                // non-positive count.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                File currentFile = new File(inputPath);
                // Reached only if every write succeeded, since a throw jumps straight to the
                // finally blocks and leaves the source in place.
                currentFile.delete();

            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes each selected file on a worker thread, and publishes the running count as a string
     * for the progress dialog.
     */
    private class DeleteTask extends AsyncTask<Void, String, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        TextView progressText;
        TextView percentText;
        ProgressBar progressBar;

        @Override
        protected Void doInBackground(final Void... voids) {
            int deletedCount = 0;
            // Walks adapter.items by index while removing from the separate items copy, so the
            // indexes stay stable during the loop.
            for (int k = 0; k < adapter.items.size(); k++) {
                if (adapter.items.get(k).getVisibility() == View.VISIBLE) {
                    String hiddenfilePath = adapter.items.get(k).getPath();
                    File hiddenFile = new File(hiddenfilePath);
                    String hiddenFileName = hiddenFile.getName();
                    // If the .lock path no longer exists, for example while renamed for sharing,
                    // the same name without the suffix is deleted instead.
                    if(hiddenFile.exists()){
                        hiddenFile.delete();
                    }else{
                        if (hiddenFileName.length() > 5 && hiddenFileName.substring(hiddenFileName.length() - 5).equalsIgnoreCase(".lock")) {
                            hiddenFileName = hiddenFileName.substring(0, hiddenFileName.length() - 5);
                        }
                        File fileToDelete = new File(hiddenFile.getParent(), hiddenFileName);
                        fileToDelete.delete();
                    }
                    // Every selected entry leaves the list once its delete has been attempted.
                    items.remove(adapter.items.get(k));
                    deletedCount++;
                    publishProgress(deletedCount + "");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ee) {
            }
            // The adapter receives the trimmed list, then items is emptied for the next operation.
            // The empty-view hint appears when nothing is left.
            adapter.setItems(items);
            items.clear();
            if(adapter.items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("Tap on (+) icon to hide images");
            }

            exitSelectionMode();
            invalidateOptionsMenu();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                // Progress is parsed from the published string. Percent is done*100/selectedCount,
                // so 3 of 8 gives 37 by integer division. Any exception, such as a zero count, is
                // swallowed.
                progressBar.setProgress(Integer.parseInt(values[0]));
                progressText.setText(values[0] + "/" + selectedCount);
                int percent = Integer.parseInt(values[0]) * 100 / selectedCount;
                percentText.setText(percent + "%");
            } catch (Exception ee) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogBuilder = new AlertDialog.Builder(CompassImageHiddenActivity.this);
            dialogBuilder.setTitle("Deleting...");
            dialogBuilder.setMessage("Please wait..");
            View myview = getLayoutInflater().inflate(R.layout.progress, null);
            dialogBuilder.setView(myview);
            progressBar = myview.findViewById(R.id.progressBar);
            progressText = myview.findViewById(R.id.progressText);
            percentText = myview.findViewById(R.id.percentText);
            progressText.setText("0/" + selectedCount);
            percentText.setText("0%");
            // The bar's maximum is the selection size, so the count published after the last
            // selected file fills it.
            progressBar.setMax(selectedCount);
            dialog = dialogBuilder.create();
            // Not cancelable, so the user cannot dismiss it while files are still being deleted.
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    /**
     * Moves the selected files out of the hidden folder into destinationPath, dropping any .lock
     * suffix from the target name. The new paths are collected for the media scanner.
     */
    public class UnhideTask extends AsyncTask<Void, String, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        TextView progressText;
        TextView percentText;
        ProgressBar progressBar;

        @Override
        protected Void doInBackground(final Void... voids) {
            int movedFilesCount = 0;
            for (int k = 0; k < adapter.items.size(); k++) {
                if (adapter.items.get(k).getVisibility() == View.VISIBLE) {
                    String hiddenfilePath = adapter.items.get(k).getPath();
                    File hiddenFile = new File(hiddenfilePath);
                    String hiddenFileName = hiddenFile.getName();

                    // The target name loses a trailing .lock ignoring case, so a.jpg.lock is
                    // unhidden as a.jpg.
                    if (hiddenFileName.length() > 5 && hiddenFileName.substring(hiddenFileName.length() - 5).equalsIgnoreCase(".lock")) {
                        hiddenFileName = hiddenFileName.substring(0, hiddenFileName.length() - 5);
                    }
                    File destinationFolder = new File(destinationPath);
                    if (!destinationFolder.exists()) {
                        // mkdir creates only the last folder level, so every parent folder has to
                        // exist already.
                        destinationFolder.mkdir();
                    }
                    String newPath = destinationFolder + "/" + hiddenFileName;
                    int index = 1;
                    // Name clashes get a numeric prefix. If a.jpg exists, 1a.jpg, 2a.jpg and so on
                    // are tried; after 499 tries the last candidate, 499a.jpg, is used as it
                    // stands.
                    while (index < 500 && new File(newPath).exists()) {
                        newPath = destinationFolder + "/" + index + hiddenFileName;
                        index++;
                    }

                    File currentFile = new File(adapter.items.get(k).getPath());
                    File targetFile = new File(newPath);
                    // Same fallback as in deletion: a file that is currently unlocked for sharing
                    // is found under its name without .lock.
                    if(!currentFile.exists()){
                        String currentFileName = currentFile.getName();
                        if (currentFileName.length() > 5 && currentFileName.substring(currentFileName.length() - 5).equalsIgnoreCase(".lock")) {
                            currentFileName = currentFileName.substring(0, currentFileName.length() - 5);
                        }
                        currentFile = new File(currentFile.getParent(),currentFileName);
                    }
                    try {
                        // If this throws IOException, the copy-then-delete route is tried. The item
                        // leaves the working list only if one of them moved it.
                        FileUtils.moveFile(currentFile, targetFile);
                        items.remove(adapter.items.get(k));
                    } catch (IOException ex) {
                        if (moveFileSafe(currentFile, targetFile))
                            items.remove(adapter.items.get(k));
                    }
                    // Counted once for each selected file, so the published progress ends at
                    // selectedCount.
                    unhiddenPaths.add(newPath);
                    movedFilesCount++;
                    publishProgress(movedFilesCount + "");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ee) {
            }
            // Scanning runs on the main thread after the dialog closes and reports the new paths,
            // so the media store can index the unhidden files.
            notifyMediaScanner();
            adapter.setItems(items);
            items.clear();
            if(adapter.items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("Tap on (+) icon to hide images");
            }

            exitSelectionMode();
            invalidateOptionsMenu();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                progressBar.setProgress(Integer.parseInt(values[0]));
                progressText.setText(values[0] + "/" + selectedCount);
                int percent = Integer.parseInt(values[0]) * 100 / selectedCount;
                percentText.setText(percent + "%");
            } catch (Exception ee) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run, which notifyMediaScanner reads and clears in
            // onPostExecute.
            unhiddenPaths = new ArrayList<>();
            dialogBuilder = new AlertDialog.Builder(CompassImageHiddenActivity.this);
            dialogBuilder.setTitle("Unhiding...");
            dialogBuilder.setMessage("Please wait..");
            View myview = getLayoutInflater().inflate(R.layout.progress, null);
            dialogBuilder.setView(myview);
            progressBar = myview.findViewById(R.id.progressBar);
            progressText = myview.findViewById(R.id.progressText);
            percentText = myview.findViewById(R.id.percentText);
            progressText.setText("0/" + selectedCount);
            percentText.setText("0%");
            progressBar.setMax(selectedCount);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    /**
     * Moves the selected files, keeping their names and any .lock suffix, into folderPath, a
     * sibling folder picked in showFolderChooser. Unlike the other bulk tasks, it copies
     * adapter.items into items itself.
     */
    public class MoveTask extends AsyncTask<Void, String, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        TextView progressText;
        TextView percentText;
        ProgressBar progressBar;
        String folderPath;

        public MoveTask(String folderPath) {
            super();
            this.folderPath = folderPath;
        }

        @Override
        protected Void doInBackground(final Void... voids) {

            int movedFilesCount = 0;
            for (int k = 0; k < adapter.items.size(); k++) {
                if (adapter.items.get(k).getVisibility() == View.VISIBLE) {
                    String imageFilePath = adapter.items.get(k).getPath();
                    File imageFile = new File(imageFilePath);
                    String imageFileName = imageFile.getName();
                    File imageFolder = new File(folderPath);
                    if (!imageFolder.exists()) {
                        imageFolder.mkdir();
                    }
                    // Clash handling matches UnhideTask: prefixes 1 to 499 are tried before the
                    // last candidate is used.
                    String newPath = imageFolder + "/" + imageFileName;
                    int index = 1;
                    while (index < 500 && new File(newPath).exists()) {
                        newPath = imageFolder + "/" + index + imageFileName;
                        index++;
                    }

                    File currentFile = new File(adapter.items.get(k).getPath());
                    File targetFile = new File(newPath);

                    // If the locked name is missing, the unlocked name is moved instead, and it
                    // arrives without .lock.
                    if(!currentFile.exists()){
                        String currentFileName = currentFile.getName();
                        if (currentFileName.length() > 5 && currentFileName.substring(currentFileName.length() - 5).equalsIgnoreCase(".lock")) {
                            currentFileName = currentFileName.substring(0, currentFileName.length() - 5);
                        }
                        currentFile = new File(currentFile.getParent(),currentFileName);
                    }
                    try {
                        FileUtils.moveFile(currentFile, targetFile);
                        items.remove(adapter.items.get(k));
                    } catch (IOException ex) {
                        if (moveFileSafe(currentFile, targetFile))
                            items.remove(adapter.items.get(k));
                    }
                    movedFilesCount++;
                    publishProgress(movedFilesCount + "");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ee) {
            }
            adapter.setItems(items);
            items.clear();
            if(adapter.items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("Tap on (+) icon to hide images");
            }
            // exitSelectionMode already calls invalidateOptionsMenu, which refreshes item 0 for an
            // emptied list.
            exitSelectionMode();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                progressBar.setProgress(Integer.parseInt(values[0]));
                progressText.setText(values[0] + "/" + selectedCount);
                int percent = Integer.parseInt(values[0]) * 100 / selectedCount;
                percentText.setText(percent + "%");
            } catch (Exception ee) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The snapshot is taken on the main thread before doInBackground starts removing
            // entries.
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
            items.addAll(adapter.items);
            dialogBuilder = new AlertDialog.Builder(CompassImageHiddenActivity.this);
            dialogBuilder.setTitle("Moving...");
            dialogBuilder.setMessage("Please wait..");
            View myview = getLayoutInflater().inflate(R.layout.progress, null);
            dialogBuilder.setView(myview);
            progressBar = myview.findViewById(R.id.progressBar);
            progressText = myview.findViewById(R.id.progressText);
            percentText = myview.findViewById(R.id.percentText);
            progressText.setText("0/" + selectedCount);
            percentText.setText("0%");
            progressBar.setMax(selectedCount);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    /**
     * Lists the current folder into items off the main thread behind a non-cancelable loading
     * dialog, then builds or refreshes the grid.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;

        @Override
        protected Void doInBackground(final Void... voids) {
            loadHiddenFiles();
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ee) {
            }
            if (items != null) {
                try {
                    // Sorts only when there are two or more items. A comparator failure is
                    // swallowed and the listing order is kept.
                    if (items.size() > 1) {
                        sortByDate();
                    }
                } catch (Exception ee) {
                }
                // The first run creates the adapter and a three-column grid. Later runs, such as
                // after returning from the albums screen, only replace its items.
                if (adapter == null) {
                    adapter = new HiddenImageAdapter(CompassImageHiddenActivity.this);
                    adapter.setItems(items);
                    recyclerView.setLayoutManager(new GridLayoutManager(CompassImageHiddenActivity.this, 3));
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setItems(items);
                }
                // Emptied right after the handover, so the next bulk action starts from a fresh
                // snapshot.
                items.clear();
                // The empty-view hint is shown or hidden from the adapter's count, and the menu is
                // rebuilt so item 0 follows it.
                if (adapter.items.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("Tap on (+) icon to hide images");
                }
                invalidateOptionsMenu();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Emptied before loading, so a reload after the albums screen does not duplicate
            // entries.
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
            dialogBuilder = new AlertDialog.Builder(CompassImageHiddenActivity.this, R.style.Theme_AppCompat_Light_DarkActionBar);
            View myview = getLayoutInflater().inflate(R.layout.loding_layout, null);
            dialogBuilder.setView(myview);
            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

    }


}
