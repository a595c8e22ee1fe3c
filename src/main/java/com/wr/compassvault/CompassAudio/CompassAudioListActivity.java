/*
 * Lists the device's music files from MediaStore so the user can select some and move them into
 * the vault folder under a ".lock" name. On create, LoadAudioTask queries MediaStore on a
 * background thread behind a loading dialog, then sorts the results by title and builds the
 * RecyclerView and adapter. Selection is stored on each AudioItem's visibility flag, and
 * selectedCount tracks how many are set. audioItems is the filtered list on screen, while
 * allAudioItems keeps the full set for search, clearing and hiding. HideFilesTask moves the
 * selected files, asks the media scanner to rescan their old paths, then leaves the screen through
 * onBackPressed.
 */
package com.wr.compassvault.CompassAudio;

import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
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
import java.util.Locale;

/**
 * Acts as its own SearchView query listener and as the click listener for the select-all and hide
 * buttons.
 */
public class CompassAudioListActivity extends CompassBaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener {
    private AudioListAdapter adapter;
    /**
     * The list shown by the adapter; filterAudio rebuilds it in place from allAudioItems on every
     * search change.
     */
    ArrayList<AudioItem> audioItems;
    private LinearLayoutManager layoutManager;
    private ArrayList<String> paths;
    private SearchView searchView;
    /**
     * Full sorted list, copied once from audioItems in setupAdapter; it keeps every loaded item
     * while audioItems is narrowed by search.
     */
    private ArrayList<AudioItem> allAudioItems;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    ImageView selectAllButton;
    ImageView hideButton;
    /**
     * Original paths of files that HideFilesTask moved; a fresh list is created for each run, and
     * rescanHiddenFiles empties it.
     */
    List<String> hiddenPaths;
    /**
     * Number of items flagged View.VISIBLE; 0 means nothing is selected, which makes back finish
     * the activity instead of clearing.
     */
    int selectedCount = 0;
    /**
     * Shown in place of listContainer when loading finds no audio.
     */
    TextView emptyView;
    LinearLayout listContainer;

    /**
     * Runs queryAudioFiles off the main thread, which appends to audioItems; the list is sorted
     * and the UI is built only in onPostExecute, on the main thread.
     */
    private class LoadAudioTask extends AsyncTask<Void, Void, Void> {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        @Override
        protected Void doInBackground(Void... params) {
            CompassAudioListActivity.this.queryAudioFiles();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.builder = new AlertDialog.Builder(CompassAudioListActivity.this, R.style.ProgressDialogTheme);
            View view = CompassAudioListActivity.this.getLayoutInflater().inflate(R.layout.loading_layout, null);
            this.builder.setView(view);
            this.dialog = this.builder.create();
            // Not cancelable, so back cannot dismiss the loading dialog while the query runs.
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(Void v) {
            // Errors from dismissing are swallowed so that the list is still set up below.
            try {
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch (Exception unused) {
            }
            if (CompassAudioListActivity.this.audioItems != null) {
                try {
                    // NameComparator orders by title ignoring case, so "apple.mp3" sorts before
                    // "Beat.mp3"; any exception during the sort is ignored and the list is used as
                    // it is.
                    if (CompassAudioListActivity.this.audioItems.size() > 1) {
                        Collections.sort(CompassAudioListActivity.this.audioItems, CompassAudioListActivity.this.new NameComparator());
                    }
                } catch (Exception unused2) {
                }
                // With no results the empty view replaces the list, but the RecyclerView and
                // adapter are still built, so later filter and selection calls have an adapter to
                // notify.
                if (CompassAudioListActivity.this.audioItems.size() < 1) {
                    CompassAudioListActivity.this.emptyView.setVisibility(View.VISIBLE);
                    CompassAudioListActivity.this.listContainer.setVisibility(View.GONE);
                }
                // setupAdapter must run after the sort because it snapshots audioItems into
                // allAudioItems, which search later restores from.
                CompassAudioListActivity.this.setupRecyclerView();
                CompassAudioListActivity.this.setupAdapter();
            }
            super.onPostExecute(v);
        }
    }

    /**
     * Deselects by clearing every item's flag, sets the count to 0 and puts back the plain "Audio
     * List" title.
     */
    private void clearSelection() {
        // Every item, also those the search filter hides, so the flags match the count of 0.
        for (int i = 0; i < this.allAudioItems.size(); i++) {
            this.allAudioItems.get(i).setVisibility(View.GONE);
        }
        this.adapter.notifyDataSetChanged();
        this.selectedCount = 0;
        resetTitle();
    }

    /**
     * Starts the move only when something is selected; otherwise it just shows a toast.
     */
    private void hideSelected() {
        if (this.selectedCount > 0) {
            new HideFilesTask().execute(new Void[0]);
        } else {
            AdsManager.showShortToast(this, "Select Audio first");
        }
    }

    /**
     * The lists must exist before the load task starts, because its background query appends to
     * audioItems.
     */
    private void initData() {
        setupToolbar();
        this.audioItems = new ArrayList<>();
        this.paths = new ArrayList<>();
        this.allAudioItems = new ArrayList<>();
        this.paths.clear();
        // Runs asynchronously, so onCreate goes on to setClickListeners before any items or the
        // adapter exist.
        new LoadAudioTask().execute(new Void[0]);
    }

    private void setClickListeners() {
        this.selectAllButton.setOnClickListener(this);
        this.hideButton.setOnClickListener(this);
    }

    /**
     * Runs on the background thread. It reads external MediaStore audio rows flagged as music, and
     * the column indexes 1 to 3 follow the projection order: path (_data), size, album.
     */
    private void queryAudioFiles() {
        String[] projection = {"title", "_data", "_size", "album"};
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "is_music != 0", null, null);
        // No cursor (no media provider) leaves the list empty.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Skips rows whose recorded size is 0 and files whose length on disk is 0; File.length
            // also returns 0 for a file that no longer exists. The title is the file name, such as
            // "song.mp3", not the title column.
            if (cursor.getLong(2) != 0) {
                File file = new File(cursor.getString(1));
                if (file.length() > 0) {
                    AudioItem audioItem = new AudioItem();
                    audioItem.setPath(file.getAbsolutePath());
                    audioItem.setTitle(file.getName());
                    audioItem.setSize(cursor.getLong(2));
                    audioItem.setAlbum(cursor.getString(3));
                    // Every loaded item starts unselected.
                    audioItem.setVisibility(View.GONE);
                    this.audioItems.add(audioItem);
                }
            }
        }
        cursor.close();
    }

    /**
     * Copies the paths into an array before clearing the list, then hands them to the media
     * scanner so MediaStore can update entries for files that are no longer there; the completion
     * callback does nothing.
     */
    private void rescanHiddenFiles() {
        String[] scanPaths = this.hiddenPaths.toArray(new String[this.hiddenPaths.size()]);
        this.hiddenPaths.clear();
        MediaScannerConnection.scanFile(getApplicationContext(), scanPaths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    /**
     * Flags only the items currently shown. With a search showing 3 of 10 items, 3 are flagged,
     * the count becomes 3 and the title reads "3/3".
     */
    private void selectAll() {
        for (int i = 0; i < this.audioItems.size(); i++) {
            this.audioItems.get(i).setVisibility(View.VISIBLE);
        }
        this.adapter.notifyDataSetChanged();
        this.selectedCount = this.audioItems.size();
        this.toolbar.setTitle(this.selectedCount + "/" + this.audioItems.size());
    }

    /**
     * Called once after loading; the sorted, loaded list becomes the source that filterAudio
     * restores from.
     */
    private void setupAdapter() {
        this.allAudioItems.addAll(this.audioItems);
        this.adapter = new AudioListAdapter(this, this.audioItems);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void setupRecyclerView() {
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(getApplicationContext());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, this.layoutManager.getOrientation());
        this.recyclerView.addItemDecoration(itemDecoration);
        this.recyclerView.setLayoutManager(this.layoutManager);
    }

    /**
     * The title shows selected over shown, so 2 selected out of 15 shown gives "2/15".
     */
    public void updateTitle() {
        this.toolbar.setTitle(this.selectedCount + "/" + this.audioItems.size());
    }

    private void bindViews() {
        this.toolbar = findViewById(R.id.toolbar);
        this.recyclerView = findViewById(R.id.recycler);
        this.emptyView = findViewById(R.id.empty_view);
        this.listContainer = findViewById(R.id.list_container);
        this.selectAllButton = findViewById(R.id.img_select_all);
        this.hideButton = findViewById(R.id.img_hide);
    }

    /**
     * Compares titles ignoring case; onPostExecute uses it only when there are at least two items.
     */
    public class NameComparator implements Comparator<AudioItem> {
        public NameComparator() {
        }

        @Override
        public int compare(AudioItem s1, AudioItem s2) {
            return s1.getTitle().compareToIgnoreCase(s2.getTitle());
        }
    }

    /**
     * Views must be bound first, because initData uses the toolbar and the load task later uses
     * emptyView, listContainer and recyclerView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);
        bindViews();
        initData();
        setClickListeners();
    }

    /**
     * Wires the search action view to this activity for live filtering, then sets its hint and
     * tints its close icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_search, menu);
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        this.searchView.setOnQueryTextListener(this);
        ((EditText) this.searchView.findViewById(R.id.search_src_text)).setHint("Search audio");
        ImageView searchCloseIcon = (ImageView) this.searchView.findViewById(R.id.search_close_btn);
        DrawableCompat.setTint(searchCloseIcon.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.search_close_tint));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it clears a selection before it leaves
     * the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters on every text change and returns true to mark the change as handled; submit returns
     * false and does nothing of its own.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        filterAudio(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Matches a case-insensitive substring of the title in the default locale, so "rock" matches
     * "Rock_Anthem.mp3". Empty text restores every item. The flags live on AudioItem objects
     * shared by both lists, so a selection survives filtering.
     */
    public void filterAudio(String text) {
        String lowerText = text.toLowerCase(Locale.getDefault());
        this.audioItems.clear();
        if (lowerText.length() == 0) {
            this.audioItems.addAll(this.allAudioItems);
        } else {
            for (AudioItem item : this.allAudioItems) {
                if (item.getTitle().toLowerCase(Locale.getDefault()).contains(lowerText)) {
                    this.audioItems.add(item);
                }
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    public void resetTitle() {
        this.toolbar.setTitle("Audio List");
    }

    public void setupToolbar() {
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setTitle("Audio List");
    }

    /**
     * With a selection, back only clears it; with none it finishes. If clearing throws, the
     * activity finishes instead.
     */
    @Override
    public void onBackPressed() {
        try {
            if (this.selectedCount == 0) {
                finish();
            } else {
                clearSelection();
            }
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * The hide button starts hiding. Select-all toggles: if every shown item is selected it
     * clears, otherwise it selects all shown items. Any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.img_hide) {
            if (id == R.id.img_select_all) {
                if (this.selectedCount == this.audioItems.size()) {
                    clearSelection();
                    return;
                } else {
                    selectAll();
                    return;
                }
            }
            return;
        }
        hideSelected();
    }

    /**
     * Fallback used by HideFilesTask when the library move throws; it returns true only if
     * copyFile completes without an exception.
     */
    private boolean moveFileSafely(File source, File destination) {
        try {
            // Returns false when the copy fails; the source stays.
            copyFile(source.getAbsolutePath(), destination.getAbsolutePath());
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    // Copies inputPath to outputPath, then deletes the source file.
    public void copyFile(String inputPath, String outputPath) throws IOException {
        InputStream in = new FileInputStream(inputPath);
        try {
            OutputStream out = new FileOutputStream(outputPath);
            try {
                // Copies in 1 KB chunks until read returns -1 at end of file, which is the only
                // exit from the loop.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = in.read(buffer);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    } else {
                        // The source is deleted inside the try, before the finally blocks close
                        // both streams; the result of delete is not checked.
                        new File(inputPath).delete();
                        return;
                    }
                }
            } finally {
                // Nested finally blocks close the output and then the input, even when a read or
                // write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Moves every selected file into AdsManager.currentFolderPath and shows a progress dialog.
     * Progress is published as the success count in text form and parsed back to a number on the
     * main thread.
     */
    public class HideFilesTask extends AsyncTask<Void, String, Void> {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        TextView progressTextPercent;

        public HideFilesTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run collects the original paths for the later rescan.
            CompassAudioListActivity.this.hiddenPaths = new ArrayList<>();
            this.builder = new AlertDialog.Builder(CompassAudioListActivity.this);
            this.builder.setTitle("Hiding...");
            this.builder.setMessage("Please wait..");
            View view = CompassAudioListActivity.this.getLayoutInflater().inflate(R.layout.layout_progress, null);
            this.builder.setView(view);
            this.progressBar = view.findViewById(R.id.progress_bar);
            this.progressText = view.findViewById(R.id.first_text);
            this.progressTextPercent = view.findViewById(R.id.second_text);
            // The bar's maximum is the selected count, so it fills only if every selected file
            // moves.
            this.progressText.setText("0/" + CompassAudioListActivity.this.selectedCount);
            this.progressTextPercent.setText("0%");
            this.progressBar.setMax(CompassAudioListActivity.this.selectedCount);
            this.dialog = this.builder.create();
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counts only successful moves; the published progress is based on this count.
            int count = 0;
            // Every selected item, also those the search filter hides.
            for (int i = 0; i < CompassAudioListActivity.this.allAudioItems.size(); i++) {
                if (CompassAudioListActivity.this.allAudioItems.get(i).getVisibility() == View.VISIBLE) {
                    String fileName = new File(CompassAudioListActivity.this.allAudioItems.get(i).getPath()).getName();
                    // For example, "song.mp3" becomes "song.mp3.lock" inside
                    // AdsManager.currentFolderPath.
                    String newPath = AdsManager.currentFolderPath + "/" + fileName + ".lock";
                    // Prefix a counter until the target name is free
                    int j = 1;
                    // The counter goes in front of the name, so when "song.mp3.lock" is taken the
                    // next tries are "1song.mp3.lock", then "2song.mp3.lock", up to a counter of
                    // 499.
                    while (j < 500 && new File(newPath).exists()) {
                        newPath = AdsManager.currentFolderPath + "/" + j + fileName + ".lock";
                        j++;
                    }
                    File source = new File(CompassAudioListActivity.this.allAudioItems.get(i).getPath());
                    File destination = new File(newPath);
                    try {
                        // Apache Commons IO moveFile tries a rename first and copies then deletes
                        // when that fails; it throws IOException if the move cannot be done.
                        org.apache.commons.io.FileUtils.moveFile(source, destination);
                    } catch (IOException e) {
                        // If the library move throws IOException, it falls back to copying and
                        // deleting by hand. A file that fails both is neither recorded nor counted.
                        if (!CompassAudioListActivity.this.moveFileSafely(source, destination)) {
                            continue;
                        }
                    }
                    // Records the original path, not the new one, because the rescan has to reach
                    // MediaStore's entry for the old location.
                    CompassAudioListActivity.this.hiddenPaths.add(CompassAudioListActivity.this.allAudioItems.get(i).getPath());
                    count++;
                    publishProgress("" + count);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);
            try {
                // For 3 of 4 done this shows "3/4" and 3*100/4 = 75, so "75%" (integer division).
                // Parse or UI errors are ignored.
                this.progressBar.setProgress(Integer.parseInt(text[0]));
                this.progressText.setText(text[0] + "/" + CompassAudioListActivity.this.selectedCount);
                this.progressTextPercent.setText((Integer.parseInt(text[0]) * 100) / CompassAudioListActivity.this.selectedCount + "%");
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch (Exception e) {
            }
            // Rescans the old paths and resets the count to 0, so onBackPressed then finishes the
            // activity instead of clearing a selection.
            CompassAudioListActivity.this.rescanHiddenFiles();
            CompassAudioListActivity.this.selectedCount = 0;
            CompassAudioListActivity.this.onBackPressed();
        }
    }
}
