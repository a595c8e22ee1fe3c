/*
 * Lists status images (names ending in jpg) and videos (ending in mp4) from two fixed folders on
 * external storage in a three-column grid, newest first. The user can select items to copy into a
 * vault folder, share, or delete. onCreateView binds the views and calls initData, which picks the
 * save folder and starts LoadStatusTask. That task scans off the main thread, sorts, and only then
 * builds the adapter that later reloads depend on. Selection lives in each StatusItem's check
 * visibility (0 is View.VISIBLE, 8 is View.GONE), with selectedCount and selectionMode kept beside
 * it; the grid's click handlers, the action-bar buttons and the three AsyncTasks all read and
 * change that shared list.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.R;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.VaultDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatusSaverFragment extends androidx.fragment.app.Fragment implements View.OnClickListener
{
    /**
     * True while a tap on a thumbnail toggles its check instead of opening the full-screen viewer.
     * A long press or selectAll sets it; dropping to zero selections or a reload clears it.
     */
    boolean selectionMode;
    /**
     * Null from initData until LoadStatusTask.onPostExecute calls setupRecycler;
     * setUserVisibleHint tests it so no reload runs before then.
     */
    StatusAdapter adapter;
    LinearLayout actionBar;
    /**
     * Shared by the adapter and every task. Index i of the list is grid position i, and that index
     * is what the full-screen viewer receives as its position extra.
     */
    ArrayList<StatusItem> statuses;
    ImageView saveButton, shareButton, deleteButton, selectAllButton;
    RecyclerView statusList;
    /**
     * Number of items whose check visibility is 0. The adapter's handlers, selectAll and
     * deselectAll keep it in step with the list, and both progress dialogs use it as their
     * maximum.
     */
    int selectedCount = 0;
    TextView emptyText;

    /**
     * Set before leaving for the share chooser or the full-screen viewer, so that onResume rescans
     * once on return.
     */
    boolean refreshOnResume;
    /**
     * Folder that SaveStatusTask copies into, chosen in initData.
     */
    String savedDirectory;
    /**
     * Together with the next field, the two folders collectStatuses scans, in this order.
     */
    String statusDirectory;
    String alternateStatusDirectory;

    VaultDirectories storage;


    /**
     * Exceptions from copyFile are swallowed. The result tells the caller whether the copy
     * happened.
     */
    private boolean copyFileSafely(File src, File dest)
    {
        try
        {
            // Any Exception thrown here, including runtime ones, becomes a false result instead of
            // reaching the background task.
            copyFile(src.getAbsolutePath(), dest.getAbsolutePath());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Only the positive button starts DeleteStatusTask. Cancel has a null listener, so it just
     * dismisses the dialog and leaves the selection as it is.
     */
    private void showDeleteConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle);
        builder.setMessage("sure want to delete ?");
        builder.setPositiveButton("delete", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                new DeleteStatusTask().execute();
            }
        });

        builder.setNegativeButton("cancel", null);


        Dialog deleteDialog = builder.create();
        // The window is taken from the created dialog before show, so the changed attributes apply
        // on first display. Bottom gravity places it at the screen's bottom edge, and clearing
        // FLAG_DIM_BEHIND leaves the grid undimmed behind it.
        Window toastWindow = deleteDialog.getWindow();
        WindowManager.LayoutParams wmlp = toastWindow.getAttributes();
        wmlp.gravity = Gravity.BOTTOM; //set gravity here
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        toastWindow.setAttributes(wmlp);
        deleteDialog.show();

    }

    /**
     * Clears every check and resets the count. It leaves selectionMode and the action bar
     * unchanged.
     */
    private void deselectAll()
    {
        // Each item's check is set to View.GONE, and notifyDataSetChanged rebinds every cell to
        // match.
        for (int i = 0; i < statuses.size(); i++)
        {
            statuses.get(i).setCheckVisibility(8);
        }
        selectedCount = 0;
        adapter.notifyDataSetChanged();
    }

    private void hideActionBar()
    {
        // 8 is View.GONE, so the bar also takes no layout space.
        actionBar.setVisibility(8);
    }

    /**
     * The save folder depends on two flags: whether the marker folder exists at the storage root,
     * and AdsManager.decoyMode. Together they give four choices.
     */
    private void initData()
    {

        statuses = new ArrayList<>();
        // A rebuilt view loads afresh: no reload may run until its LoadStatusTask makes an adapter.
        adapter = null;
        // Built anew each time the view is created, from the current activity.
        storage = new VaultDirectories(getActivity());

        // The marker folder only switches between the Mizz and plain getters, and decoyMode
        // between the fake and real ones. For example, marker present with decoyMode false gives
        // getMizzStatusSaverDir.
        File mizz = new File(Environment.getExternalStorageDirectory() + "/.AudioManagerMizz");
        if (mizz.exists())
        {
            if (AdsManager.decoyMode)
            {
                savedDirectory = storage.getMizzFakeStatusDir();
            }
            else
            {
                savedDirectory = storage.getMizzStatusSaverDir();
            }
        }
        else
        {
            if (AdsManager.decoyMode)
            {
                savedDirectory = storage.getFakeStatusDir();
            }
            else
            {
                savedDirectory = storage.getStatusSaverDir();
            }
        }

        // Both candidate status folders are recorded. collectStatuses reads each one that exists,
        // so items from both appear in one list.
        statusDirectory = Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses";

        alternateStatusDirectory = Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses";

        // Started last because the task's scan reads the paths set above. onCreateView returns
        // while the scan still runs.
        new LoadStatusTask().execute();
    }

    private void setClickListeners()
    {
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
    }

    /**
     * Appends and never clears, so callers must start from an empty list: initData makes a new one
     * and reloadStatuses clears first. Zero-length files are skipped. The name tests are
     * case-sensitive and have no dot, so a file ending in .MP4 is left out. Videos are built with
     * 0 in the last constructor slot and images with 8; the adapter and shareSelected treat a play
     * visibility of 0 as a video.
     */
    private void collectStatuses()
    {
        File statDir = new File(statusDirectory);
        if (statDir.exists())
        {
            File[] files = statDir.listFiles();
            if (files != null && files.length > 0)
            {
                for (int i = 0; i < files.length; i++)
                {
                    boolean isVideo = false;
                    String path = files[i].getAbsolutePath();
                    // The int cast only feeds the size > 0 test below.
                    int size = (int) files[i].length();

                    if (size > 0)
                    {
                        if (path.endsWith("mp4"))
                        {
                            isVideo = true;
                        }

                        if (isVideo)
                        {
                            statuses.add(new StatusItem(path, 8, 0));
                        }
                        else if (path.endsWith("jpg"))
                        {
                            statuses.add(new StatusItem(path, 8, 8));
                        }
                    }
                }
            }
        }

        // The second folder is scanned by the same rules. A status stored in both folders shows up
        // as two items.
        statDir = new File(alternateStatusDirectory);
        if (statDir.exists())
        {
            File[] files = statDir.listFiles();
            if (files != null && files.length > 0)
            {
                for (int i = 0; i < files.length; i++)
                {
                    boolean isVideo = false;
                    String path = files[i].getAbsolutePath();
                    int size = (int) files[i].length();

                    if (size > 0)
                    {
                        if (path.endsWith("mp4"))
                        {
                            isVideo = true;
                        }

                        if (isVideo)
                        {
                            statuses.add(new StatusItem(path, 8, 0));
                        }
                        else if (path.endsWith("jpg"))
                        {
                            statuses.add(new StatusItem(path, 8, 8));
                        }
                    }
                }
            }
        }
    }

    /**
     * Rescans on the calling thread, which for all callers here is the main thread, unlike
     * LoadStatusTask. It then re-sorts and refreshes the existing adapter, so the adapter must
     * already exist; setUserVisibleHint checks for that.
     */
    private void reloadStatuses()
    {

        statuses.clear();

        collectStatuses();

        if (statuses != null)
        {

            // Any exception from sorting is swallowed. The list stays in scan order and the
            // refresh below still runs.
            try
            {

                if (statuses.size() > 1)
                {
                    // newest first
                    Collections.sort(statuses, new Comparator<StatusItem>()
                    {

                        @Override
                        public int compare(StatusItem t1, StatusItem t2)
                        {
                            // Later modification times sort first. For t1 at 100 and t2 at 200,
                            // diff is 100, so 1 is returned and t2 goes ahead. Returning a sign
                            // instead of casting diff to int keeps large time gaps from
                            // overflowing.
                            if (t1 != null && t2 != null)
                            {
                                long date1 = new File(t1.getPath()).lastModified();
                                long date2 = new File(t2.getPath()).lastModified();

                                long diff = date2 - date1;
                                if (diff > 0)
                                {
                                    return 1;
                                }
                                else if (diff == 0)
                                {
                                    return 0;
                                }
                                else
                                {
                                    return -1;
                                }
                            }
                            return -1;
                        }
                    });
                }
            }
            catch (Exception e)
            {
            }


            // A full refresh, since the list may have changed in both length and order.
            adapter.notifyDataSetChanged();

            if (statuses.size() < 1)
            {
                emptyText.setVisibility(0);
            }
            else
            {
                emptyText.setVisibility(8);
            }

            // The list now holds only newly built items, so the fragment's selection state is
            // reset to match.
            selectionMode = false;
            selectedCount = 0;

            hideActionBar();
        }
    }

    private void selectAll()
    {
        // Every item is checked and the count set to the list size. onClick compares against that
        // size to decide whether the select-all button toggles off. The action bar is left as it
        // is.
        for (int i = 0; i < statuses.size(); i++)
        {
            statuses.get(i).setCheckVisibility(0);
        }
        selectedCount = statuses.size();
        adapter.notifyDataSetChanged();
        selectionMode = true;
    }

    private void setupRecycler()
    {

        // Item changes never resize the RecyclerView itself, so it can skip re-measuring.
        statusList.setHasFixedSize(true);

        // Three columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        statusList.setLayoutManager(gridLayoutManager);

        // Created only here, after the first scan and sort, so the adapter first binds the sorted
        // list.
        adapter = new StatusAdapter();
        statusList.setAdapter(adapter);

        // The empty text is only turned on here; reloadStatuses also turns it off once items
        // exist.
        if (statuses.size() < 1)
        {
            emptyText.setVisibility(0);
        }
    }

    private void shareSelected()
    {
        // With exactly one selection, the loop stops at the first checked item. uris then holds
        // one entry and the ACTION_SEND branch is taken, with the MIME type taken from that item's
        // play visibility.
        if (selectedCount == 1)
        {
            refreshOnResume = true;
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < statuses.size(); i++)
            {
                if (statuses.get(i).getCheckVisibility() == 0)
                {
                    StatusItem item = statuses.get(i);
                    uris.add(Uri.fromFile(new File(item.getPath())));
                    Intent share = new Intent();
                    if (item.getPlayVisibility() == 0)
                    {
                        share.setType("video/*");
                    }
                    else
                    {
                        share.setType("image/*");
                    }

                    if (uris.size() == 1)
                    {
                        share.setAction(Intent.ACTION_SEND);

                        share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    else
                    {
                        share.setAction(Intent.ACTION_SEND_MULTIPLE);

                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    }
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "Share with"));
                    break;
                }
            }
        }
        else if (selectedCount > 0)
        {
            refreshOnResume = true;
            ArrayList<Uri> uris = new ArrayList<>();
            String type = "image/*";
            for (int i = 0; i < statuses.size(); i++)
            {
                if (statuses.get(i).getCheckVisibility() == 0)
                {

                    uris.add(Uri.fromFile(new File(statuses.get(i).getPath())));
                    // A video among the files widens the type to any media.
                    if (statuses.get(i).getPlayVisibility() == View.VISIBLE)
                    {
                        type = "*/*";
                    }
                }
            }

            Intent share = new Intent();
            if (uris.size() == 1)
            {
                share.setAction(Intent.ACTION_SEND);

                share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            else
            {
                share.setAction(Intent.ACTION_SEND_MULTIPLE);

                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            }

            share.setType(type);
            // The read-grant flag rides on the chooser's wrapped intent so the chosen app can open
            // the files.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "Share with"));
        }
        else
        {
            // Reached only when selectedCount is not positive; onClick already screens out zero
            // before calling.
            AdsManager.showShortToast(getActivity(), "Select video first");
        }
    }

    private void showActionBar()
    {
        actionBar.setVisibility(0);
    }

    /**
     * Copies in 1024-byte chunks and overwrites any file at outputPath. The nested finally blocks
     * close the output before the input, and the input is still closed if opening the output
     * throws.
     */
    public void copyFile(String inputPath, String outputPath)
            throws IOException
    {

        InputStream inputStream = new FileInputStream(inputPath);
        try
        {
            OutputStream outputStream = new FileOutputStream(outputPath);
            try
            {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop.
                while ((length = inputStream.read(buffer)) > 0)
                {
                    outputStream.write(buffer, 0, length);
                }
            }
            finally
            {
                outputStream.close();
            }
        }
        finally
        {
            inputStream.close();
        }
    }


    /**
     * The first press clears any selection and hides the bar; with nothing selected it only hides
     * a visible bar. Both cases return false. Only when neither applies, or a view call throws, is
     * true returned.
     */
    public boolean handleBackPress()
    {
        try
        {
            if (selectedCount > 0)
            {
                selectionMode = false;
                deselectAll();
                actionBar.setVisibility(8);

            }
            else if (actionBar.getVisibility() == 0)
            {
                actionBar.setVisibility(8);
            }
            else
            {
                return true;
            }

        }
        catch (Exception e)
        {
            return true;
        }

        return false;
    }


    @Override
    public void onClick(View view)

    {
        // Each action checks selectedCount first and shows a toast when nothing is chosen.
        switch (view.getId())
        {
            case R.id.delete_button:
                if (selectedCount > 0)
                {
                    showDeleteConfirm();
                }
                else
                {
                    AdsManager.showShortToast(getActivity(), "Select status first");
                }
                break;

            case R.id.select_all_button:
                // The button acts as deselect-all when everything is already selected. With 5 of 5
                // it clears all; with 3 of 5 it selects all. On an empty list 0 equals 0, so
                // deselectAll runs.
                if (selectedCount == statuses.size())
                {
                    deselectAll();
                }
                else
                {
                    selectAll();
                }
                break;
            case R.id.save_button:
                if (selectedCount > 0)
                {
                    // Saving and deleting run as AsyncTasks that show their own progress dialogs.
                    new SaveStatusTask().execute();
                }
                else
                {
                    AdsManager.showShortToast(getActivity(), "Select status first");
                }
                break;


            case R.id.share_button:
                if (selectedCount > 0)
                {
                    shareSelected();
                }
                else
                {
                    AdsManager.showShortToast(getActivity(), "Select status first");
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // Every view is bound before initData, because LoadStatusTask.onPostExecute later uses
        // statusList and emptyText.
        View rootView = layoutInflater.inflate(R.layout.fragment_compassvault_savedstatus, viewGroup, false);
        actionBar = rootView.findViewById(R.id.action_bar);
        deleteButton = rootView.findViewById(R.id.delete_button);
        saveButton = rootView.findViewById(R.id.save_button);
        shareButton = rootView.findViewById(R.id.share_button);
        statusList = rootView.findViewById(R.id.status_recycler);
        emptyText = rootView.findViewById(R.id.no_results_text);
        selectAllButton = rootView.findViewById(R.id.select_all_button);



        initData();
        setClickListeners();





        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if (refreshOnResume)
        {
            // Cleared before the rescan so it runs only once per return from the share chooser or
            // viewer.
            refreshOnResume = false;
            reloadStatuses();
        }

        // actionBar is null until onCreateView. A visible bar is hidden on every resume, whether
        // or not a rescan ran.
        if (actionBar != null)
        {

            if (actionBar.getVisibility() == 0)
            {
                actionBar.setVisibility(8);
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Rescans each time the page becomes visible, but only once the adapter exists. Before
        // that, the first LoadStatusTask's own scan fills the list.
        if (isVisibleToUser)
        {
            if (adapter != null)
            {
                reloadStatuses();
            }
        }
    }


    /**
     * Deletes the checked files on a worker thread while a non-cancelable dialog counts up to
     * selectedCount. It then reloads the list on the main thread.
     */
    private class DeleteStatusTask extends AsyncTask<Void, String, Void>
    {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        ProgressBar bar;
        TextView text1, text2;


        @Override
        protected Void doInBackground(Void[] params)
        {
            // Counts each checked item whatever delete returns, and publishes the count as a
            // string for onProgressUpdate.
            int deletedCount = 0;
            for (int i = 0; i < statuses.size(); i++)
            {
                if (statuses.get(i).getCheckVisibility() == 0)
                {
                    File file = new File(statuses.get(i).getPath());
                    file.delete();
                    deletedCount++;
                    publishProgress(new String[]{deletedCount + ""});
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismiss errors are ignored so the reload below still runs.
            try
            {
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (Exception e)
            {
            }

            // The rescan reads the folders afresh, so deleted files drop out and the selection
            // resets.
            reloadStatuses();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            try
            {
                bar.setProgress(Integer.parseInt(values[0]));

                text1.setText(values[0] + "/" + selectedCount);

                // Integer arithmetic: 2 of 4 gives 2 * 100 / 4 = 50, and 1 of 3 rounds down to 33.
                // Any exception here is swallowed and the dialog keeps its last values.
                int percent = (Integer.parseInt(values[0]) * 100) / selectedCount;

                text2.setText(percent + "%");
            }
            catch (Exception e)
            {

            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread before doInBackground. The dialog is therefore showing, with
            // its maximum set to selectedCount, before the first progress update.
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Deleting...");
            builder.setMessage("Please wait..");

            View view = getLayoutInflater().inflate(R.layout.layout_progress, null);

            builder.setView(view);
            bar = view.findViewById(R.id.progress_bar);
            text1 = view.findViewById(R.id.first_text);
            text2 = view.findViewById(R.id.second_text);
            text1.setText("0/" + selectedCount);
            text2.setText("0%");
            bar.setMax(selectedCount);
            dialog = builder.create();
            // Non-cancelable, so back cannot dismiss it while files are being deleted.
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    private class LoadStatusTask extends AsyncTask<Void, Void, Void>
    {
        AlertDialog.Builder loadingBuilder;
        AlertDialog loadingDialog;


        @Override
        protected Void doInBackground(Void[] params)
        {
            // Runs off the main thread and fills the shared list. No adapter exists yet, so no
            // view reads the list during the scan.
            collectStatuses();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            try
            {
                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                // Uses the same newest-first comparison as reloadStatuses. A sort exception is
                // swallowed and leaves scan order.
                if (statuses != null)
                {
                    if (statuses.size() > 1)
                    {
                        // newest first
                        Collections.sort(statuses, new Comparator<StatusItem>()
                        {

                            @Override
                            public int compare(StatusItem t1, StatusItem t2)
                            {
                                if (t1 != null && t2 != null)
                                {
                                    long date1 = new File(t1.getPath()).lastModified();
                                    long date2 = new File(t2.getPath()).lastModified();

                                    long diff = date2 - date1;
                                    if (diff > 0)
                                    {
                                        return 1;
                                    }
                                    else if (diff == 0)
                                    {
                                        return 0;
                                    }
                                    else
                                    {
                                        return -1;
                                    }
                                }
                                return -1;
                            }
                        });
                    }
                }
            }
            catch (Exception e)
            {
            }

            // Comes after the sort, so the new adapter's first bind sees the sorted list.
            setupRecycler();

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            loadingBuilder = new AlertDialog.Builder(getActivity(), R.style.ProgressDialogTheme);
            View loadingView = getLayoutInflater().inflate(R.layout.loading_layout, null);
            loadingBuilder.setView(loadingView);

            loadingDialog = loadingBuilder.create();
            // Non-cancelable, so the grid cannot be reached before the adapter exists.
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

    }

    /**
     * Copies each checked status into savedDirectory and skips any whose destination already
     * exists. A non-cancelable dialog counts progress.
     */
    public class SaveStatusTask extends AsyncTask<Void, String, Void>
    {
        AlertDialog.Builder dialogBuilder;

        AlertDialog dialog;

        TextView countText, percentText;

        ProgressBar progressBar;

        /**
         * Set when both copy attempts fail for some file. It is read in onPostExecute, which runs
         * after doInBackground finishes.
         */
        boolean failed;

        @Override
        protected Void doInBackground(Void[] params)
        {
            int nCount = 0;
            for (int i = 0; i < statuses.size(); i++)
            {
                if (statuses.get(i).getCheckVisibility() == 0)
                {
                    String savedStatusFileName = new File(statuses.get(i).getPath()).getName();
                    // Keeps the source name and adds .lock. For example, abc.jpg with
                    // savedDirectory /x/y becomes /x/y/abc.jpg.lock.
                    String destinationPath = savedDirectory + "/" + savedStatusFileName + ".lock";

                    // An existing destination is never overwritten; the item is skipped but still
                    // counted below.
                    if (!new File(destinationPath).exists())
                    {
                        File sourceFile = new File(statuses.get(i).getPath());

                        File destinationFile = new File(destinationPath);

                        // If the first copy call throws IOException, copyFileSafely makes a second
                        // attempt. A failure there is noted for onPostExecute.
                        try
                        {
                            org.apache.commons.io.FileUtils.copyFile(sourceFile, destinationFile);
                        }
                        catch (IOException e)
                        {
                            if (!copyFileSafely(sourceFile, destinationFile))
                                failed = true;
                        }

                        // scanFile is asynchronous, and its listener is empty, so nothing waits on
                        // the scan.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{statuses.get(i).getPath()}, null, new MediaScannerConnection.OnScanCompletedListener()
                        {

                            @Override
                            public void onScanCompleted(String path, Uri uri)
                            {
                            }
                        });
                    }
                    // Counted for every checked item, copied or skipped, so the bar reaches
                    // selectedCount.
                    nCount++;
                    publishProgress(new String[]{nCount + ""});
                }
            }
            return null;
        }

        /**
         * The success toast is shown only when no copy failed. reloadStatuses also clears the
         * selection and hides the action bar.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            selectedCount = 0;
            try
            {
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (Exception e)
            {
            }
            reloadStatuses();
            // One failure is enough to suppress the toast; other files may still have been copied.
            if (!failed)
                Toast.makeText(getActivity(), "Saved successfuly", Toast.LENGTH_SHORT).show();
            hideActionBar();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            try
            {
                progressBar.setProgress(Integer.parseInt(values[0]));

                countText.setText(values[0] + "/" + selectedCount);

                // Same arithmetic as the delete dialog: 3 of 6 shows 50%.
                int percent = (Integer.parseInt(values[0]) * 100) / selectedCount;

                percentText.setText(percent + "%");
            }
            catch (Exception e)
            {

            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle("Saving...");
            dialogBuilder.setMessage("Please wait..");
            View loadingView = getLayoutInflater().inflate(R.layout.layout_progress, null);
            dialogBuilder.setView(loadingView);
            progressBar = loadingView.findViewById(R.id.progress_bar);
            countText = loadingView.findViewById(R.id.first_text);
            percentText = loadingView.findViewById(R.id.second_text);

            // Set on the main thread before doInBackground starts, so the first update lands on a
            // bar whose maximum is selectedCount.
            countText.setText("0/" + selectedCount);
            percentText.setText("0%");
            progressBar.setMax(selectedCount);


            dialog = dialogBuilder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

    }

    /**
     * Binds list entries to grid cells, and each cell's handlers change the shared selection state
     * directly.
     */
    private class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder>
    {

        @Override
        public void onBindViewHolder(StatusViewHolder statusViewHolder, int i)
        {
            // Glide loads the file path into the thumbnail, center-cropped, and shows the
            // placeholder until the image is ready.
            com.bumptech.glide.DrawableRequestBuilder<String> requestBuilder = com.bumptech.glide.Glide.with(getActivity()).load(statuses.get(i).getPath());
            requestBuilder.placeholder(R.drawable.ic_hide_transparency);
            requestBuilder.centerCrop();
            requestBuilder.into(statusViewHolder.thumbnail);

            // Both icons take their visibility straight from the item, so a rebind after
            // notifyItemChanged shows the new state.
            statusViewHolder.checkIcon.setVisibility(statuses.get(i).getCheckVisibility());
            statusViewHolder.playIcon.setVisibility(statuses.get(i).getPlayVisibility());

            statusViewHolder.thumbnail.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    // In selection mode a tap toggles the check the way a long press does, but
                    // never shows the action bar. Outside it, a tap sets refreshOnResume and opens
                    // the full-screen viewer with the tapped index.
                    if (selectionMode)
                    {
                        if (statuses.get(i).getCheckVisibility() == 8)
                        {
                            selectionMode = true;
                            selectedCount++;
                            statuses.get(i).setCheckVisibility(0);
                            StatusAdapter.this.notifyItemChanged(i);
                        }
                        else
                        {
                            statuses.get(i).setCheckVisibility(8);
                            StatusAdapter.this.notifyItemChanged(i);
                            selectedCount--;
                            // Unchecking the last item ends selection mode and hides the bar.
                            if (selectedCount == 0)
                            {
                                selectionMode = false;
                                hideActionBar();
                            }
                        }
                    }
                    else
                    {
                            refreshOnResume = true;
                            getActivity().startActivity(new Intent(getActivity(), CompassStatusSaverFullScreenActivity.class)
                                    .putExtra("isfromsave", false)
                                    .putExtra("position", i));

                        }
                }
            });

            statusViewHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View view)
                {
                    // A long press toggles the check even outside selection mode. Checking also
                    // turns selection mode on and shows the action bar. Returning true consumes
                    // the event, so the tap listener does not also fire.
                    if (statuses.get(i).getCheckVisibility() == 8)
                    {
                        selectionMode = true;
                        selectedCount++;
                        statuses.get(i).setCheckVisibility(0);
                        StatusAdapter.this.notifyItemChanged(i);
                        showActionBar();
                    }
                    else
                    {
                        statuses.get(i).setCheckVisibility(8);
                        StatusAdapter.this.notifyItemChanged(i);
                        selectedCount--;
                        if (selectedCount == 0)
                        {
                            selectionMode = false;
                            hideActionBar();
                        }
                    }
                    return true;
                }
            });

        }

        @Override
        public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.recycler_statuses, parent, false);

            return new StatusViewHolder(itemView);
        }

        @Override
        public int getItemCount()
        {
            return statuses.size();
        }

        /**
         * Each position gets its own view type, so RecyclerView only reuses a holder for the same
         * position.
         */
        @Override
        public int getItemViewType(int position)
        {
            return position;
        }

        /**
         * Holds the three image views, looked up once per created cell.
         */
        public class StatusViewHolder extends RecyclerView.ViewHolder
        {

            ImageView thumbnail, checkIcon, playIcon;

            public StatusViewHolder(View itemView)
            {
                super(itemView);

                thumbnail = itemView.findViewById(R.id.thumbnail);
                checkIcon = itemView.findViewById(R.id.check_icon);
                playIcon = itemView.findViewById(R.id.play_icon);
            }
        }
    }
}
