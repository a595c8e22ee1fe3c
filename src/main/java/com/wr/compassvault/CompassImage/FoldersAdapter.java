/*
 * Lists hidden folders. A tap opens a folder in CompassImageHiddenActivity, and a long press opens
 * a menu to rename, unhide, delete or show details. The adapter keeps its own list, which
 * setFolders refills. Delete and unhide are handed to CompassImageFoldersActivity with the
 * folder's path and position. For unhide, the adapter writes the destination into the activity's
 * unhidePath field before it calls unhideFolder. Every dialog sits at the bottom of the screen and
 * does not dim the content behind it.
 */
package com.wr.compassvault.CompassImage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.FolderPicker;
import com.wr.compassvault.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FoldersViewHolder> {

    CompassImageFoldersActivity activity;
    String parentPath;
    /**
     * Index of the last option chosen in the options menu. It starts at 0 (Rename) and is kept
     * between dialogs, so the menu reopens with the previous choice already selected.
     */
    int menuChoice = 0;
    ArrayList<FolderItem> folders;

    /**
     * Path field of the open unhide dialog, kept as a field so the folder picker's callback can
     * write the chosen path into it.
     */
    private EditText pathEdit;

    public FoldersAdapter(CompassImageFoldersActivity activity) {
        folders = new ArrayList<>();
        this.activity = activity;
    }

    /**
     * Asks before deleting. Only the positive button passes the path and position to the
     * activity's deleteFolder; cancel just dismisses the dialog.
     */
    private void confirmDelete(final String path, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertStyle);
        builder.setMessage("sure want to delete?");
        builder.setPositiveButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                activity.deleteFolder(path, position);

            }
        });
        builder.setNegativeButton("cancel", null);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Moves the dialog to the bottom and clears FLAG_DIM_BEHIND so the list behind it stays
        // undimmed.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Shows the number of direct entries in the folder and its recursive total size.
     */
    private void showFolderDetail(String path) {

        final File folder = new File(path);
        // listFiles counts only direct children, so each subfolder counts as one entry here, while
        // folderSize below also adds the files inside subfolders.
        int fileCount = folder.listFiles().length;
        String[] p = path.split("/");
        String folderName = p[p.length - 1];

        float totalSize = folderSize(folder);
        String size;
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        // The unit depends on byte thresholds, e.g. 1,536 bytes gives 1.5 KB and 5,242,880 bytes
        // gives 5 MB; DecimalFormat limits the output to two decimals.
        if (totalSize < 1024 * 1024) {
            size = format.format(totalSize / 1024f) + " KB";
        } else if (totalSize < 1024 * 1024 * 1024) {
            size = format.format((totalSize / 1024f) / 1024f) + " MB";
        } else {
            size = format.format(((totalSize / 1024f) / 1024f) / 1024f) + " GB";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertStyle);
        builder.setMessage("Files:  " + fileCount + "\n\nSize:   " + size);
        builder.setPositiveButton("ok", null);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Shows a single-choice menu whose items map by index: 0 Rename, 1 Unhide, 2 Delete, 3 Detail.
     * A tap only records the choice, and the action runs when ok is pressed.
     */
    private void showItemOptions(final int position) {

        String[] items = {"Rename", "Unhide", "Delete", "Detail"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertStyle);
        builder.setSingleChoiceItems(items, menuChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menuChoice = which;
            }
        });

        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch reads the folder's path again from the list at the captured
                // position.
                if (menuChoice == 0)
                    showRenameDialog(folders.get(position).getPath(), position);
                else if (menuChoice == 1)
                    showUnhideDialog(folders.get(position).getPath(), position);
                else if (menuChoice == 2)
                    confirmDelete(folders.get(position).getPath(), position);
                else if (menuChoice == 3)
                    showFolderDetail(folders.get(position).getPath());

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
    }

    /**
     * Adds up file lengths, descending into every subdirectory, and returns the total in bytes; an
     * empty directory gives 0.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Pre-fills an input with the folder's current name, cursor at the end, and renames the folder
     * inside the same parent directory when confirmed.
     */
    private void showRenameDialog(final String path, final int position) {

        String[] p = path.split("/");
        final String name = p[p.length - 1];

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertStyle);
        View content = activity.getLayoutInflater().inflate(R.layout.layout_compass_image_input_layout, null);
        builder.setView(content);
        final EditText input = content.findViewById(R.id.userInput);
        input.setText(name);
        input.setSelection(name.length());

        builder.setPositiveButton("rename", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The rename goes ahead only if the trimmed text is non-empty and differs from the
                // current name; the new name is built from the untrimmed text.
                if (!input.getText().toString().trim().equals("") && !input.getText().toString().trim().equals(null) && !name.equals(input.getText().toString())) {

                    // Old and new paths are both built from the parent, e.g. /x/Trip renamed to
                    // Holiday becomes /x/Holiday.
                    File folder = new File(path);
                    parentPath = folder.getParent();
                    File oldFolder = new File(parentPath + "/" + name);
                    File newFolder = new File(parentPath + "/" + input.getText());
                    // An existing target stops the rename with a toast. If renameTo returns false,
                    // nothing is shown and the list stays as it was.
                    if (newFolder.exists()) {
                        AdsManager.showShortToast(activity, "folder already exists");
                    } else {
                        if (oldFolder.renameTo(newFolder)) {
                            // On success the same FolderItem is updated in place with the new name
                            // and absolute path, then the list is redrawn and scrolled back to
                            // that row.
                            FolderItem item = folders.get(position);
                            item.setName(newFolder.getName());
                            item.setPath(newFolder.getAbsolutePath());
                            notifyDataSetChanged();
                            activity.recyclerView.scrollToPosition(position);
                        }
                    }
                }
            }
        });
        builder.setNegativeButton("cancel", null);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // Asks for the soft keyboard for the name field once the dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    /**
     * Proposes a default destination, lets the user edit it or browse for one, and then calls the
     * activity's unhideFolder with the source path and position.
     */
    private void showUnhideDialog(final String path, final int position) {

        final File folder = new File(path);

        // The default base depends on AdsManager.decoyMode: getStorageDir when it is set,
        // otherwise getRootDir. The folder's own name is then appended, e.g. base/Trip.
        if (AdsManager.decoyMode)
            activity.unhidePath = activity.storagePaths.getStorageDir();
        else activity.unhidePath = activity.storagePaths.getRootDir();
        activity.unhidePath = activity.unhidePath + "/" + folder.getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertStyle);
        builder.setMessage("Select the folder where you want to unhide?");

        View pathInput = activity.getLayoutInflater().inflate(R.layout.layout_path_input, null);

        pathEdit = pathInput.findViewById(R.id.pathInput);
        ImageView browse = pathInput.findViewById(R.id.folderBrowse);
        pathEdit.setText(activity.unhidePath);
        pathEdit.setSelection(pathEdit.getText().length());
        builder.setView(pathInput);
        builder.setPositiveButton("unhide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The edited text replaces unhidePath just before unhideFolder runs, so the
                // activity reads the final destination from that field.
                activity.unhidePath = pathEdit.getText().toString();
                activity.unhideFolder(path, position);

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

        // The browse listener is attached after show, to a view already inside the dialog's
        // content.
        browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderPicker picker = new FolderPicker();
                picker.setListener(new FolderPicker.FolderSelectedListener() {
                    @Override
                    public String onFolderSelected(String selectedPath) {

                        // An empty selection from the picker leaves the current path as it is;
                        // otherwise both the text field and unhidePath take the picked folder.
                        if (!selectedPath.equalsIgnoreCase("")) {
                            pathEdit.setText(selectedPath);
                            pathEdit.setSelection(pathEdit.getText().toString().length());
                            activity.unhidePath = selectedPath;
                        }
                        return null;
                    }
                });
                picker.showFolderPicker(activity);
            }
        });

    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public void onBindViewHolder(FoldersViewHolder holder, final int position) {
        // The row is marked non-recyclable, and each position has its own view type, so holders
        // are not reused across positions and their listeners stay tied to one folder.
        holder.setIsRecyclable(false);
        holder.nameText.setText(folders.get(position).getName() + " • " + folders.get(position).getInfo());
        // Without a thumbnail path no Glide load is made, and the layout's own image stays.
        if (folders.get(position).getThumbnail() != null) {
            DrawableRequestBuilder requestBuilder = Glide.with(activity).load(folders.get(position).getThumbnail());
            requestBuilder.centerCrop().placeholder(R.drawable.loading).into(holder.thumbnail);
        }

        // Returning true consumes the long press so the click listener does not also fire.
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showItemOptions(position);
                return true;
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the folder path under the key "folderPath".
                Intent intent = new Intent(activity, CompassImageHiddenActivity.class);
                intent.putExtra("folderPath", folders.get(position).getPath());
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public FoldersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = activity.getLayoutInflater().inflate(R.layout.layout_folder_item, parent, false);
        return new FoldersViewHolder(v);
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView makes a separate
     * holder per position instead of sharing them.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Copies the given entries into the adapter's own list instead of taking the caller's list,
     * then redraws all rows.
     */
    public void setFolders(ArrayList<FolderItem> files) {

        folders.clear();
        folders.addAll(files);
        notifyDataSetChanged();

    }

    public class FoldersViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView nameText;

        public FoldersViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.folderThumbnail);
            nameText = itemView.findViewById(R.id.folderName);
        }
    }
}
