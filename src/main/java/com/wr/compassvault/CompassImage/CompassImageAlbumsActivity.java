/*
 * Lists the device's image albums from MediaStore, shows one album's images in a three-column
 * grid, and moves the selected images into the folder held in AdsManager.currentFolderPath.
 * LoadAlbumsTask runs queryAlbums off the main thread, which builds one Album per bucket ID with
 * its image count, then fills the album list or shows an empty message. openAlbum replaces the
 * album list with the image grid. Selection lives in the images list, where a HiddenImageItem
 * whose visibility is View.VISIBLE counts as selected, together with the selectedCount and
 * allSelected fields. HideImagesTask moves each selected file, records its old path in
 * pathsToHide, finishes the activity and passes those paths to scanHiddenFiles.
 */
package com.wr.compassvault.CompassImage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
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
import java.util.List;

public class CompassImageAlbumsActivity extends CompassBaseActivity implements View.OnClickListener {

    RecyclerView albumsRecyclerView, imagesRecyclerView;
    RelativeLayout albumsLayout, imagesLayout;
    /**
     * Album list backing the album adapter; queryAlbums replaces it on every load.
     */
    ArrayList<Album> albums;
    AlbumListAdapter albumAdapter;
    AlbumAdapter imageAdapter;
    Toolbar toolbar;
    /**
     * Images of the open album; the same list instance is kept across albums because the grid
     * adapter is given it only once.
     */
    ArrayList<HiddenImageItem> images;
    /**
     * Whether the select-all button should act as deselect next; set only by selectAll and
     * deselectAll.
     */
    boolean allSelected;
    /**
     * Number of selected images, shown in the title and used as the progress maximum while hiding.
     */
    int selectedCount;
    String albumTitle;
    ImageView selectAllButton, hideButton;
    TextView emptyText;
    LinearLayout bottomBar;
    /**
     * Original paths of moved images, created by HideImagesTask.onPreExecute and drained by
     * scanHiddenFiles, so that task must start before any scan.
     */
    List<String> pathsToHide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_image_album);

        // initViews has to run first because setListeners and the album task's onPostExecute use
        // the view fields it assigns.
        initViews();
        loadAlbums();
        setListeners();
    }

    private void loadAlbums()
    {
        new LoadAlbumsTask().execute();
    }

    private void setListeners()
    {
        selectAllButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
    }

    private void queryAlbums()
    {
        albums = new ArrayList<>();
        ArrayList<String> albumIds = new ArrayList<>();
        Uri collection = null;
        // On Android Q and later the external volume is asked for by name; older releases use the
        // fixed external content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        else
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
        };

        // Rows come back in this order, so the first image seen for a bucket, which becomes its
        // thumbnail URI, is the one whose display name sorts highest.
        String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";

        try (Cursor cursor = getApplicationContext().getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sortOrder
        )
        ) {
            // Cache column indices.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int albumIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

            while (cursor.moveToNext()) {
                // Get values of columns for a given image.
                long id = cursor.getLong(idColumn);
                String bucketDisplayName = cursor.getString(bucketDisplayNameColumn);
                String albumId = cursor.getString(albumIdColumn);

                Uri contentUri = null;
                // Rows with a null or empty bucket name are skipped, and a bucket ID already in
                // albumIds is ignored, so ten images in one bucket yield one Album.
                if (bucketDisplayName != null
                        && bucketDisplayName.length() > 0 && !albumIds.contains(albumId))
                {
                    contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    // Each new album costs one more query to count its images; the count is passed
                    // as a string.
                    albums.add(new Album(bucketDisplayName, contentUri, albumId, "" + countImagesInAlbum(albumId)));
                    albumIds.add(albumId);
                }

            }
        }
    }

    private void scanHiddenFiles()
    {
        // The paths are copied to an array and the list is cleared, so the next hide starts with
        // an empty list.
        String[] paths = pathsToHide.toArray(new String[pathsToHide.size()]);
        pathsToHide.clear();
        MediaScannerConnection.scanFile(getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    private class LoadAlbumsTask extends AsyncTask<Void, Void, Void>{

        AlertDialog.Builder dialogBuilder;
        AlertDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancellable dialog covers the screen while the album query runs in
            // doInBackground.
            dialogBuilder = new AlertDialog.Builder(CompassImageAlbumsActivity.this, R.style.AlertDialogCustom);
            View layoutView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
            dialogBuilder.setView(layoutView);
            loadingDialog = dialogBuilder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            albums = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try{
                // Dismissal errors are ignored so the list is still filled even if the dialog can
                // no longer be dismissed.
                if(loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
            }
            catch(Exception ex){}

            // With no albums the list is left without an adapter and only the "No Images" text is
            // shown.
            if (albums.size() > 0)
            {
                albumsRecyclerView.setLayoutManager(new LinearLayoutManager(CompassImageAlbumsActivity.this));
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(CompassImageAlbumsActivity.this,
                        new LinearLayoutManager(CompassImageAlbumsActivity.this).getOrientation());
                albumsRecyclerView.addItemDecoration(dividerItemDecoration);
                albumAdapter = new AlbumListAdapter(CompassImageAlbumsActivity.this, albums);
                albumsRecyclerView.setAdapter(albumAdapter);
                emptyText.setVisibility(View.GONE);
            }
            else
            {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No Images");
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            queryAlbums();
            return null;
        }
    }

    private void initViews()
    {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        albumsLayout = findViewById(R.id.album_layout);
        imagesLayout = findViewById(R.id.images_layout);
        albumsRecyclerView = findViewById(R.id.album_list);
        imagesRecyclerView = findViewById(R.id.image_list);
        emptyText = findViewById(R.id.no_images_text);
        bottomBar = findViewById(R.id.bottom_bar_layout);
        selectAllButton = findViewById(R.id.select_all_button);
        hideButton = findViewById(R.id.hide_button);
    }

    /**
     * Queries every column of the rows whose BUCKET_ID matches and returns the cursor's row count;
     * a null or empty cursor gives 0.
     */
    private int countImagesInAlbum(String albumId)
    {
        int count = 0;
        Uri collection = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        else
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver cr = getContentResolver();
        String selection = MediaStore.Images.Media.BUCKET_ID+"=?";
        Cursor cursor = cr.query(
                collection,
                null, selection,
                new String[]{albumId},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getCount();
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return count;
    }

    /**
     * Runs its MediaStore query on the calling thread; id is a bucket ID as collected by
     * queryAlbums and albumName becomes the toolbar title.
     */
    public void openAlbum(String id, String albumName)
    {
        albumTitle = albumName;

        if (images == null)
        {
            images = new ArrayList<>();
        }
        else
        {
            // Clearing instead of replacing keeps the list the grid adapter already holds, so
            // notifyDataSetChanged shows the new album.
            images.clear();
        }

        albumsLayout.setVisibility(View.GONE);
        imagesLayout.setVisibility(View.VISIBLE);
        toolbar.setTitle(albumTitle);

        Uri collection = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        else
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String selection = MediaStore.Images.Media.BUCKET_ID+" = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        // Only the DATA column is read, giving each image's file path for the move in
        // HideImagesTask.
        String[] projection = new String[] {
                MediaStore.Images.Media.DATA,
        };

        String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " DESC";

        try (Cursor cursor = getApplicationContext().getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )
        ) {
            // Cache column indices.
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                // Get values of columns for a given image.
                String path = cursor.getString(dataColumn);

                // Every image starts unselected, marked by View.GONE.
                images.add(new HiddenImageItem(path, View.GONE));
            }
        }

        // The grid and its adapter are set up on the first open only; later opens just refresh the
        // existing adapter.
        if (imageAdapter == null)
        {
            imagesRecyclerView.setLayoutManager(new GridLayoutManager(CompassImageAlbumsActivity.this, 3));
            imageAdapter = new AlbumAdapter(CompassImageAlbumsActivity.this, images);
            imagesRecyclerView.setAdapter(imageAdapter);
        }
        else
        {
            imageAdapter.notifyDataSetChanged();
        }
        // Jumps back to the top so a newly opened album does not keep the previous album's scroll
        // position.
        imagesRecyclerView.scrollToPosition(0);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the album name when nothing is selected, otherwise a count such as "3/12" for 3 of 12
     * images selected.
     */
    public void updateTitle()
    {
        if (selectedCount == 0)
            toolbar.setTitle(albumTitle);
        else
            toolbar.setTitle(selectedCount + "/" + images.size());
    }

    @Override
    public void onBackPressed() {

        try
        {
            // In the image grid, the first back press clears any selection and a press with
            // nothing selected returns to the album list; in the album list it falls through to
            // the default behaviour.
            if (imagesLayout.getVisibility() == View.VISIBLE)
            {
                if (selectedCount == 0)
                {
                    bottomBar.setVisibility(View.GONE);
                    imagesLayout.setVisibility(View.GONE);
                    albumsLayout.setVisibility(View.VISIBLE);
                    toolbar.setTitle("Photo albums");
                }
                else
                {
                    deselectAll();
                }

            }
            else
            {
                super.onBackPressed();
            }
        }
        catch (Exception e)
        {
            // Any exception while switching views falls back to the default back behaviour.
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.select_all_button:
            {
                // The same button toggles: it selects all when allSelected is false and clears the
                // selection otherwise.
                if (!allSelected)
                {
                    selectAll();
                }
                else
                {
                    deselectAll();
                }
                break;
            }
            case R.id.hide_button:
            {
                // Hiding needs at least one selection, which also keeps selectedCount above zero
                // for the progress dialog.
                if(selectedCount == 0)
                {
                    AdsManager.showShortToast(CompassImageAlbumsActivity.this,"Select image first");
                }
                else
                {
                    new HideImagesTask().execute();
                }
                break;
            }
        }
    }

    private void selectAll()
    {
        for(HiddenImageItem item: images)
        {
            item.setVisibility(View.VISIBLE);
        }
        imageAdapter.notifyDataSetChanged();
        // Every image is now selected, so the title shows for example "12/12".
        selectedCount = images.size();
        updateTitle();
        allSelected = true;
    }

    private void deselectAll()
    {
        for(HiddenImageItem item: images)
        {
            item.setVisibility(View.GONE);
        }
        imageAdapter.notifyDataSetChanged();

        selectedCount = 0;
        // The album name is restored directly here, matching what updateTitle shows for a count of
        // zero.
        toolbar.setTitle(albumTitle);
        allSelected = false;
    }

    public class HideImagesTask extends AsyncTask<Void, String, Void>
    {
        AlertDialog progressDialog;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        TextView progressText, percentText;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for this run's original paths, filled in doInBackground and read after
            // the run by scanHiddenFiles.
            pathsToHide = new ArrayList<>();
            dialogBuilder = new AlertDialog.Builder(CompassImageAlbumsActivity.this);
            dialogBuilder.setTitle("Hiding...");
            dialogBuilder.setMessage("Please wait..");


            View layoutView = getLayoutInflater().inflate(R.layout.progress_layout, null);

            dialogBuilder.setView(layoutView);

            progressBar = layoutView.findViewById(R.id.pBar);
            progressText = layoutView.findViewById(R.id.progress_text);
            percentText = layoutView.findViewById(R.id.percent_text);

            progressText.setText("0/" + selectedCount);
            percentText.setText("0%");
            // The bar's maximum is the number of selected images, so its progress reaches full
            // when every selected image has moved.
            progressBar.setMax(selectedCount);


            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try{
                if(progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
            catch(Exception ex){}

            selectedCount = 0;
            // The activity is finished first and then the recorded original paths are handed to
            // the media scanner.
            finish();
            scanHiddenFiles();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            int hiddenCount = 0;
            // Walks the whole list and acts only on entries marked View.VISIBLE, the selected
            // ones.
            for (int i = 0; i < images.size(); i++)
            {
                if (images.get(i).getVisibility() == View.VISIBLE)
                {
                    String fileName = new File(images.get(i).getPath()).getName();
                    // The hidden copy goes to the directory in AdsManager.currentFolderPath under the
                    // original file name plus ".lock", e.g. "IMG_1.jpg" becomes "IMG_1.jpg.lock".
                    String hiddenName = AdsManager.currentFolderPath + "/" + fileName + ".lock";
                    // Tried names run from "1IMG_1.jpg.lock" to "499IMG_1.jpg.lock"; once index
                    // reaches 500 the loop stops with the last name tried.
                    int index = 1;
                    // Prefix a number until the hidden name is free
                    while (new File(hiddenName).exists())
                    {
                        if (index >= 500)
                        {
                            break;
                        }
                        String newName = index + fileName;
                        hiddenName = AdsManager.currentFolderPath + "/" + newName + ".lock";
                        index++;
                    }

                    File source = new File(images.get(i).getPath());
                    File destination = new File(hiddenName);
                    try
                    {
                        // If this move throws IOException, the file is copied byte by byte
                        // instead. A failed copy does not stop the loop; that image is skipped and
                        // not counted.
                        org.apache.commons.io.FileUtils.moveFile(source, destination);

                    } catch (IOException e)
                    {
                        // When the copy fallback also fails, continue skips the recording and
                        // counting below, so the path is never scanned.
                        if (!moveFileSafely(source, destination)) continue;
                    }
                    // The original path is recorded, not the hidden one, so the later scan covers
                    // the location the file left.
                    pathsToHide.add(images.get(i).getPath());
                    hiddenCount++;
                    publishProgress("" + (hiddenCount));

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            try{

                progressBar.setProgress(Integer.parseInt(values[0]));
                progressText.setText(values[0] + "/" + selectedCount);

                // Integer division rounds down, for example 2 of 3 images gives 66%; any exception
                // while updating is ignored so the hiding loop is not affected.
                int percent = (Integer.parseInt(values[0]) * 100) / selectedCount;
                percentText.setText(percent + "%");

            }
            catch(Exception ex){}
        }
    }

    /**
     * Wraps copyFile and turns any exception into false, so the caller can skip that image.
     */
    private boolean moveFileSafely(File src, File dst)
    {
        try{
            copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
        }
        catch(Exception ex){return false;}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button is routed through onBackPressed so it clears the selection or
        // leaves the grid just as the back key does.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies in 1 KB chunks, overwriting any existing output file, then deletes the input; the
     * nested finally blocks close both streams even when reading or writing throws.
     */
    public void copyFile(String inputPath, String outputPath) throws IOException {

        InputStream in = new FileInputStream(inputPath);
        try {

            // open the output file, will be overwritten if exists
            OutputStream out = new FileOutputStream(outputPath);
            try {

                // if your files are big, increase the buffer size to 32K...
                byte[] buf = new byte[1024];

                // Transfer bytes from in to out
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // The source is deleted only after the copy loop ends without an exception; a read
                // or write failure leaves the source in place.
                new File(inputPath).delete();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
