/*
 * Lists the device's video albums, groups videos by MediaStore bucket, and lets the user pick
 * videos from one album and move them into the folder held in AdsManager.currentFolderPath under a
 * ".lock" name. onCreate binds the views, then starts LoadAlbumsTask, which runs queryAlbums and
 * countVideos off the UI thread and fills the album list. showAlbum swaps to a grid of that
 * bucket's videos. A video counts as selected when its state is View.VISIBLE, and selectedCount
 * and allSelected track the selection for the title and the select-all toggle. The hide button
 * starts HideVideosTask only when selectedCount is above zero; that task moves each selected file,
 * rescans the old paths and closes the activity.
 */
package com.wr.compassvault.CompassVideo;

import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.wr.compassvault.CompassImage.Album;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CompassVideoAlbumsActivity extends CompassBaseActivity implements View.OnClickListener{
    RelativeLayout albumsLayout,videosLayout;
    RecyclerView albumsRecycler,videosRecycler;
    TextView emptyView;
    ArrayList<Album> albums;
    AlbumAdapter albumAdapter;
    /**
     * Videos of the open album; showAlbum keeps this same list object so the adapter built on its
     * first call keeps seeing current data.
     */
    ArrayList<VideoItem2> videos;
    VideoSelectAdapter videoAdapter;
    Toolbar toolbar;
    /**
     * Number of selected videos: set to the list size by selectAll, reset to zero by deselectAll
     * and after hiding, and read by updateTitle and the hide flow.
     */
    int selectedCount;
    boolean allSelected;
    /**
     * Original paths of files moved by HideVideosTask; created in that task's onPreExecute and
     * emptied by rescanMedia.
     */
    List<String> movedPaths;
    String albumTitle;
    LinearLayout videoActionBar;
    ImageView selectAllButton,hideButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_video_albums);
        // initViews must run first, because loadAlbums' post-execute step and setListeners both
        // use the views it looks up.
        initViews();
        loadAlbums();
        setListeners();
    }

    private void loadAlbums(){
        new LoadAlbumsTask().execute();
    }

    private void setListeners(){
        selectAllButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
    }

    /**
     * Runs on the background thread of LoadAlbumsTask, so it touches no views. It keeps one Album
     * per distinct bucket id; for rows in buckets 1, 2, 1 it yields two albums, and bucket 1 gets
     * the first row's uri and a count of 2.
     */
    private void queryAlbums(){
        albums = new ArrayList<>();
        ArrayList<String> bucketIds = new ArrayList<>();
        Uri collection;
        // Need to check Android Version has more than 10
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        String[] projection = new String[] {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.BUCKET_ID
        };
        // Because rows arrive in descending display-name order, each album's uri is the video
        // whose display name sorts highest in its bucket.
        String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " DESC";

        // Sorted by display name, descending.

        try (Cursor cursor = getApplicationContext().getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sortOrder
        )) {
            // Cache column indices.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);

            int nameColumn =
                    cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            int bucketIdColumn =
                    cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

            while (cursor.moveToNext()) {
                // Get values of columns for a given video.
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                String bucketId = cursor.getString(bucketIdColumn);

                // One entry per bucket, holding the first video's content uri
                // and the number of videos in that bucket.
                if (name != null && name.length() > 0 && !bucketIds.contains(bucketId)) {
                    // The uri is always built on EXTERNAL_CONTENT_URI, whichever collection was
                    // queried, and countVideos runs one more query per new bucket.
                    albums.add(new Album(
                            name,
                            ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                            bucketId,
                            countVideos(bucketId)+""));
                    bucketIds.add(bucketId);
                }

            }
        }
    }

    /**
     * The array is taken before the list is cleared, so the scan still gets every path while a
     * later hide run starts from an empty list; the scan callback does nothing.
     */
    private void rescanMedia(){
        // Rescan the original paths of the moved videos
        String[] pathsToScan = movedPaths.toArray(new String[movedPaths.size()]);
        movedPaths.clear();

        MediaScannerConnection.scanFile(getApplicationContext(), pathsToScan, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

    }

    /**
     * Marks every video selected and sets selectedCount to the list size, so with 12 videos the
     * title reads "12/12".
     */
    private void selectAll(){
        for(VideoItem2 v:videos){
            v.setState(View.VISIBLE);
        }
        videoAdapter.notifyDataSetChanged();
        selectedCount = videos.size();
        updateTitle();
        allSelected = true;
    }

    private void initViews(){
        toolbar = findViewById(R.id.compass_video_album_toolbar);
        toolbar.setTitle("Video Albums");
        setSupportActionBar(toolbar);

        albumsLayout = findViewById(R.id.compass_video_album_layout);
        videosLayout = findViewById(R.id.compass_video_layout);
        albumsRecycler = findViewById(R.id.albumsRecycler);
        videosRecycler = findViewById(R.id.videosRecycler);
        emptyView = findViewById(R.id.emptyView);
        videoActionBar = findViewById(R.id.videoActionBar);
        selectAllButton = findViewById(R.id.selectAll);
        hideButton = findViewById(R.id.videoHide);

    }

    /**
     * Any failure is swallowed; the result tells the caller whether the move happened.
     */
    private boolean moveFileSafely(File src,File dest){
        try{
            moveFile(src.getAbsolutePath(),dest.getAbsolutePath());
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Clears every selection and sets the title straight to the album name, which is what
     * updateTitle would show for a count of zero.
     */
    private void deselectAll(){
        for(VideoItem2 v:videos){
            v.setState(View.GONE);
        }
        videoAdapter.notifyDataSetChanged();
        selectedCount = 0;
        toolbar.setTitle(albumTitle);
        allSelected = false;
    }

    /**
     * Counts the rows whose BUCKET_ID equals bucketId by the cursor's row count; a null or empty
     * cursor leaves the result at 0. With N albums, loading costs N+1 queries.
     */
    private int countVideos(String bucketId){
        int count = 0;
        Uri collection;
        // Need to check Android Version has more than 10
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        try (Cursor cursor = this.getContentResolver().query(
                collection, // Uri
                null, // Projection
                MediaStore.Images.Media.BUCKET_ID + "=?", // Selection
                new String[]{bucketId}, // Selection args.
                null // Sort order.
        )) {
         if (cursor != null && cursor.moveToFirst()) {
              count = cursor.getCount();
         }
        }
        return count;
    }

    /**
     * Public entry that switches from the album list to the video grid for one bucket id and uses
     * title for the toolbar.
     */
    public void showAlbum(String albumId,String title){
        albumTitle = title;
        // The list is cleared in place, not replaced, because an existing adapter holds a
        // reference to it.
        if(videos==null)
            videos = new ArrayList<>();
        else
            videos.clear();
        albumsLayout.setVisibility(View.GONE);
        videosLayout.setVisibility(View.VISIBLE);
        toolbar.setTitle(albumTitle);

        Uri collection;
        // Need to check Android Version has more than 10
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        String selection = MediaStore.Video.VideoColumns.BUCKET_ID + " = ?";
        String[] selectionArgs = new String[]{albumId};
        // Only the file path is fetched; it is what HideVideosTask later moves and records.
        String[] projection = new String[] {
                MediaStore.Video.VideoColumns.DATA
        };
        String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " DESC";

        // Sorted by display name, descending.

        try (Cursor cursor = getApplicationContext().getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            // Cache column indices.
            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);

            while (cursor.moveToNext()) {
                // Get values of columns for a given video.
                String path = cursor.getString(pathColumn);

                // New videos start unselected.
                videos.add(new VideoItem2(
                                path,
                                View.GONE));
            }
        }
        // The adapter and 3-column grid are set up on the first album opened; later calls only
        // notify the existing adapter.
        if(videoAdapter==null){
            videosRecycler.setLayoutManager(new GridLayoutManager(this,3));
            videoAdapter = new VideoSelectAdapter(this,videos);
            videosRecycler.setAdapter(videoAdapter);
        }else {
            videoAdapter.notifyDataSetChanged();
        }
        // Jumps back to the top, since the grid may still hold the scroll position of the
        // previously opened album.
        videosRecycler.scrollToPosition(0);
                videoActionBar.setVisibility(View.VISIBLE);

    }

    /**
     * With 3 of 12 selected the title reads "3/12"; with none it falls back to the album title.
     */
    public void updateTitle(){
        if(selectedCount==0)
            toolbar.setTitle(albumTitle);
        else
            toolbar.setTitle(selectedCount+"/"+videos.size());
    }

    /**
     * In the video grid, back first clears an active selection, and a second back returns to the
     * album list; from the album list it uses the default behaviour. Any exception also falls back
     * to the default.
     */
    @Override
    public void onBackPressed() {
        try {
            if (videosLayout.getVisibility() == View.VISIBLE){
                if(selectedCount==0) {
                    videoActionBar.setVisibility(View.GONE);
                    videosLayout.setVisibility(View.GONE);
                    albumsLayout.setVisibility(View.VISIBLE);
                    toolbar.setTitle("Video albums");
                }else{
                    deselectAll();
                }
            } else
                super.onBackPressed();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // The select-all button toggles on allSelected; hide needs at least one selected video
        // before the task starts.
        int id = view.getId();
        switch (id){
            case R.id.selectAll:
                if(!allSelected){
                    selectAll();
                }else{
                    deselectAll();
                }
                break;
            case R.id.videoHide:
                if(selectedCount==0){
                    AdsManager.showShortToast(this,"Select video first");
                    return;
                }
                new HideVideosTask().execute();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so it follows the same selection and
        // view steps.
        if(item.getItemId()== android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute shows a non-cancelable loading dialog on the UI thread, doInBackground fills
     * albums, and onPostExecute closes the dialog and binds the list or shows the empty text.
     */
    private class LoadAlbumsTask extends AsyncTask<Void,Void,Void>{
        AlertDialog.Builder dialogBuilder;
        AlertDialog loadingDialog;

        @Override
        protected Void doInBackground(Void... unused) {
            queryAlbums();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Errors while dismissing the dialog are ignored so the album list is still bound.
            try{
                if(loadingDialog!=null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }catch (Exception e){

            }
            if(albums.size()>0){
                albumsRecycler.setLayoutManager(new LinearLayoutManager(CompassVideoAlbumsActivity.this));
                // The orientation comes from a fresh LinearLayoutManager, which is vertical by
                // default, matching the list's own manager.
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(CompassVideoAlbumsActivity.this,new LinearLayoutManager(CompassVideoAlbumsActivity.this).getOrientation());
                albumsRecycler.addItemDecoration(dividerItemDecoration);
                albumAdapter = new AlbumAdapter(CompassVideoAlbumsActivity.this,albums);
                albumsRecycler.setAdapter(albumAdapter);
                emptyView.setVisibility(View.GONE);
            }else{
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("No Videos");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogBuilder = new AlertDialog.Builder(CompassVideoAlbumsActivity.this,R.style.Theme_AppCompat_Light_Dialog);
            View dialogView = getLayoutInflater().inflate(R.layout.menu_item_loading,null);
            dialogBuilder.setView(dialogView);

            loadingDialog = dialogBuilder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            albums = new ArrayList<>();
        }
    }

    /**
     * doInBackground moves each selected video and publishes the running count; onProgressUpdate
     * shows it; onPostExecute rescans the old paths and finishes the activity.
     */
    public class HideVideosTask extends AsyncTask<Void, String, Void> {

        ProgressBar progressBar;
        TextView progressText,percentText;
        AlertDialog.Builder dialogBuilder;
        AlertDialog progressDialog;

        @Override
        protected Void doInBackground(Void... unused) {
            int count = 0;
            File f;
            // Walks the whole list and acts only on items whose state is VISIBLE, the selected
            // ones.
            for(int i=0;i<videos.size();i++){
                if(videos.get(i).getState()==View.VISIBLE){
                    // Pick a free name in the vault folder, trying numbered prefixes
                    String fileName = new File(videos.get(i).getPath()).getName();
                    // Candidate names are <currentFolderPath>/<name>.lock, then 1<name>.lock,
                    // 2<name>.lock and so on, so "clip.mp4" becomes "clip.mp4.lock" or, if that
                    // exists, "1clip.mp4.lock". The loop stops at k = 500, and the last name
                    // tried, "499clip.mp4.lock", is used whether or not it exists.
                    String newFileName = AdsManager.currentFolderPath + "/"+fileName+".lock";
                    int k = 1;
                    while(k < 500 && new File(newFileName).exists()){
                        newFileName = AdsManager.currentFolderPath + "/"+k+fileName+".lock";
                        k++;
                    }

                    f = new File(videos.get(i).getPath());
                    File out = new File(newFileName);
                    try {
                        // If this throws IOException, the fallback copies the file and deletes the
                        // source. If that fails too, the path is neither recorded nor counted.
                        FileUtils.moveFile(f, out);
                    } catch (IOException e) {
                        if(!moveFileSafely(f,out))
                            continue;
                    }
                    // Reached only after one of the two move attempts succeeded, so movedPaths and
                    // count include only files that were moved.
                    movedPaths.add(videos.get(i).getPath());
                    count++;
                    // The count is passed as a string and parsed back on the UI thread in
                    // onProgressUpdate.
                    publishProgress(count+"");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try{
                if(progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }catch (Exception e){

            }
            // After the rescan, selectedCount is cleared and the activity finishes, so the album
            // list is not reloaded here.
            rescanMedia();
            selectedCount = 0;
            finish();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try{
                // With selectedCount 4 and value "3" this shows "3/4" and 3*100/4 = 75, "75%";
                // integer division truncates, so 1 of 3 shows "33%". Any exception here is ignored
                // and the move loop goes on.
                progressBar.setProgress(Integer.parseInt(values[0]));
                progressText.setText(values[0]+"/"+selectedCount);
                int percentage = Integer.parseInt(values[0])*100/selectedCount;
                percentText.setText(percentage+"%");
            }catch (Exception e){

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list is made on the UI thread before doInBackground starts adding to it.
            movedPaths = new ArrayList<>();
            dialogBuilder = new AlertDialog.Builder(CompassVideoAlbumsActivity.this);
            dialogBuilder.setTitle("Hiding...");
            dialogBuilder.setMessage("Please wait..");
            View dialogView = getLayoutInflater().inflate(R.layout.layout_loading,null);
            dialogBuilder.setView(dialogView);
            progressBar = dialogView.findViewById(R.id.progressBar);
            progressText = dialogView.findViewById(R.id.progressText);
            percentText = dialogView.findViewById(R.id.percentText);
            progressText.setText("0/"+selectedCount);
            percentText.setText("0%");
            // This assumes selectedCount equals the number of items whose status is VISIBLE, so
            // the bar is full when the loop ends unless a move failed.
            progressBar.setMax(selectedCount);
            progressDialog = dialogBuilder.create();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Copies the file in 1024-byte chunks until read reports end of stream, then deletes the
     * source. An IOException from opening or writing propagates to the caller, and moveFileSafely
     * turns it into false.
     */
    public void moveFile(String inputPath, String outputPath) throws IOException {

        InputStream in = new FileInputStream(inputPath);
        try {
            OutputStream out = new FileOutputStream(outputPath);
            try {

                // write the output file
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                // delete the original file
                new File(inputPath).delete();

            }
            finally {
                // Ensure that the files are closed
                out.close();
            }
        }
        finally {
            // The input stream is closed last, in the outer finally, so it closes even when
            // opening or writing the output throws.
            in.close();
        }
    }
}
