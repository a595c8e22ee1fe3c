/*
 * Shows hidden-audio folders as rows with a thumbnail and a "name • count" label. Tapping a
 * thumbnail opens CompassAudioHiddenActivity with the folder path; a long press opens a dialog for
 * rename, unhide, delete and details. The adapter keeps its own copy of the folders, filled by
 * setFolders. Rename updates that copy directly, while unhide and delete pass the path and
 * position to CompassAudioFoldersActivity. Every dialog is placed at the bottom of the screen in
 * the same way.
 */
package com.wr.compassvault.CompassAudio;

import android.app.Dialog;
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

import com.bumptech.glide.Glide;

import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.CompassUtils.FolderPicker;
import com.wr.compassvault.CompassUtils.VaultDirectories;
import com.wr.compassvault.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    /**
     * Owning screen; the unhide dialog writes its hiddenDir, and rename scrolls its recyclerView.
     */
    CompassAudioFoldersActivity activity;
    String currentDir;
    /**
     * The unhide dialog's text field, kept as a field so the folder picker callback can update it.
     */
    private EditText inputField;
    /**
     * Last option chosen in the options dialog; it starts at 0 (Rename) and is pre-checked the
     * next time the dialog opens.
     */
    int selectedOption = 0;
    /**
     * The adapter's own list; setFolders clears it and copies in the entries it is given.
     */
    ArrayList<FolderItem> folders = new ArrayList<>();

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;

        public FolderViewHolder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.folder_thumb);
            this.nameText = view.findViewById(R.id.folder_label);
        }
    }

    public FolderAdapter(CompassAudioFoldersActivity activity) {
        this.activity = activity;
    }

    /**
     * Only asks for confirmation; the actual delete is done by activity.deleteFolder with the same
     * path and position.
     */
    private void confirmDelete(final String path, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, R.style.MyDialogStyle);
        alert.setMessage("sure want to delete?");
        alert.setPositiveButton("delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FolderAdapter.this.activity.deleteFolder(path, position);
            }
        });
        alert.setNegativeButton("cancel", null);
        Dialog alert2 = alert.create();
        Window window = alert2.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clears the dim flag so the screen behind the bottom dialog is not darkened.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alert2.show();
    }

    private void showFolderInfo(String path) {
        File fold = new File(path);
        // Counts only the direct entries of the folder. The size below includes nested folders.
        // A folder that cannot be listed (removed or unreadable) counts as 0 files.
        File[] entries = fold.listFiles();
        int size = entries != null ? entries.length : 0;
        String[] folderName = path.split("/");
        int sizeCount = folderName.length - 1;
        String foldName = folderName[sizeCount];
        // folderSize returns a byte total; the thresholds are 1 MiB and about 1 GiB (1024^3).
        float foldSize = folderSize(fold);
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);
        String foldSize2;
        // For example, 512,000 bytes gives 512000/1024 = "500 KB", and 5,242,880 bytes gives "5
        // MB"; the format keeps at most two decimal places.
        if (foldSize < 1048576.0f) {
            foldSize2 = format.format(foldSize / 1024.0f) + " KB";
        } else if (foldSize < 1.0737418E9f) {
            foldSize2 = format.format((foldSize / 1024.0f) / 1024.0f) + " MB";
        } else {
            foldSize2 = format.format(((foldSize / 1024.0f) / 1024.0f) / 1024.0f) + " GB";
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, R.style.MyDialogStyle);
        alert.setMessage("Files:  " + size + "\n\nSize:   " + foldSize2);
        alert.setPositiveButton("ok", null);
        Dialog alert2 = alert.create();
        Window window = alert2.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND & wlp.flags;
        window.setAttributes(wlp);
        alert2.show();
    }

    /**
     * Options 0 to 3 are Rename, Unhide, Delete and Detail. Tapping a choice only stores it in
     * selectedOption; the action runs when OK is pressed, using the position captured at bind
     * time.
     */
    private void showOptions(final int position) {
        String[] gridOptions = {"Rename", "Unhide", "Delete", "Detail"};
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, R.style.MyDialogStyle);
        alert.setSingleChoiceItems(gridOptions, this.selectedOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FolderAdapter.this.selectedOption = which;
            }
        });
        alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int option = FolderAdapter.this.selectedOption;
                if (option == 0) {
                    FolderAdapter.this.showRenameDialog(FolderAdapter.this.folders.get(position).getPath(), position);
                    return;
                }
                if (option == 1) {
                    FolderAdapter.this.showUnhideDialog(FolderAdapter.this.folders.get(position).getPath(), position);
                } else if (option == 2) {
                    FolderAdapter.this.confirmDelete(FolderAdapter.this.folders.get(position).getPath(), position);
                } else if (option == 3) {
                    FolderAdapter.this.showFolderInfo(FolderAdapter.this.folders.get(position).getPath());
                }
            }
        });
        alert.setNegativeButton("cancel", null);
        Dialog alert2 = alert.create();
        Window window = alert2.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alert2.show();
    }

    /**
     * The first label is "name • N", where N counts the folder's direct entries, so a folder
     * "Music" with 3 files gives "Music • 3". A second element, the path of the last listed entry,
     * is added only when the folder has entries.
     */
    private ArrayList<String> buildFolderLabels(String path) {
        int countFiles;
        ArrayList<String> gridLabels = new ArrayList<>();
        String folderName = new File(path).getName();
        File[] files = new File(path).listFiles();
        if (files != null) {
            countFiles = files.length;
        } else {
            countFiles = 0;
        }
        gridLabels.add(folderName + " \u2022 " + countFiles);
        if (files != null) {
            if (files.length > 0) {
                gridLabels.add(files[files.length - 1].getAbsolutePath());
            }
        }
        return gridLabels;
    }

    /**
     * Adds up file lengths recursively; anything that is not a plain file is descended into, and a
     * directory that cannot be listed adds 0.
     */
    public static long folderSize(File directory) {
        long length = 0;
        File[] files = directory.listFiles();
        if (files == null) {
            return length;
        }
        for (File file : files) {
            if (file.isFile()) {
                length += file.length();
            } else {
                length += folderSize(file);
            }
        }
        return length;
    }

    /**
     * Fills the field with the current folder name and puts the cursor at its end.
     */
    private void showRenameDialog(final String path, final int position) {
        String[] fName = path.split("/");
        final String oldName = fName[fName.length - 1];
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, R.style.MyDialogStyle);
        View layout = this.activity.getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        alert.setView(layout);
        final EditText input = layout.findViewById(R.id.edit_text);
        input.setText(oldName);
        input.setSelection(oldName.length());
        alert.setPositiveButton("rename", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Blank input (after trim) or an unchanged name closes the dialog and changes
                // nothing.
                if (input.getText().toString().trim().equals("") || input.getText().toString().trim().equals(null) || oldName.equals(input.getText().toString())) {
                    return;
                }
                new VaultDirectories(FolderAdapter.this.activity);
                // Rebuilds the source from its parent and the old name, giving the same folder as
                // path; the new name is placed in that same parent.
                FolderAdapter.this.currentDir = new File(path).getParent();
                File folderToRename = new File(String.valueOf(FolderAdapter.this.currentDir + "/" + oldName));
                File newFileName = new File(FolderAdapter.this.currentDir + "/" + input.getText());
                if (newFileName.exists()) {
                    AdsManager.showShortToast(FolderAdapter.this.activity, "folder already exists");
                    return;
                }
                // A rename the filesystem refuses (e.g. an invalid name) leaves the list as it is.
                if (!folderToRename.renameTo(newFileName)) {
                    return;
                }
                // Only after a successful rename does the entry get replaced by a FolderItem for
                // the new path and the list refreshed.
                FolderAdapter.this.folders.set(position, new FolderItem(newFileName.toString()));
                FolderAdapter.this.notifyDataSetChanged();
                FolderAdapter.this.activity.recyclerView.scrollToPosition(position);
            }
        });
        alert.setNegativeButton("cancel", null);
        Dialog alert2 = alert.create();
        Window window = alert2.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // Shows the soft keyboard once the dialog is on screen, so the user can edit the name
        // right away.
        alert2.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((InputMethodManager) FolderAdapter.this.activity.getSystemService("input_method")).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        alert2.show();
    }

    /**
     * Suggests a destination of the chosen root plus the folder's own name and shows it in an
     * editable field. The unhide button passes only path and position to activity.unhideFolder.
     * hiddenDir is changed only here and by the folder picker, not by typing in the field.
     */
    private void showUnhideDialog(final String path, final int position) {
        File filePath = new File(path);
        File pathDir = new File(filePath.getAbsolutePath());
        // The suggested unhide destination root depends on AdsManager.decoyMode. The folder's own
        // name is then appended.
        if (AdsManager.decoyMode) {
            this.activity.hiddenDir = this.activity.storageHelper.getRootDir();
        } else {
            this.activity.hiddenDir = this.activity.storageHelper.getStorageDir();
        }
        this.activity.hiddenDir += "/" + pathDir.getName();
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, R.style.MyDialogStyle);
        alert.setMessage("Select the folder where you want to unhide?");
        View view = this.activity.getLayoutInflater().inflate(R.layout.compass_create_or_update_folder, null);
        this.inputField = view.findViewById(R.id.folder_name);
        final ImageView icPath = view.findViewById(R.id.open_folder_btn);
        this.inputField.setText(this.activity.hiddenDir);
        this.inputField.setSelection(this.inputField.getText().toString().length());
        alert.setView(view);
        alert.setPositiveButton("unhide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FolderAdapter.this.activity.unhideFolder(path, position);
            }
        });
        alert.setNegativeButton("cancel", null);
        Dialog alert2 = alert.create();
        Window window = alert2.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        alert2.show();
        // The picker listener ignores an empty selection; otherwise it puts the chosen folder in
        // both the field and activity.hiddenDir.
        icPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderPicker folderPicker = new FolderPicker();
                folderPicker.setListener(new FolderPicker.FolderSelectedListener() {
                    @Override
                    public String onFolderSelected(String path2) {
                        if (!path2.equalsIgnoreCase("")) {
                            FolderAdapter.this.inputField.setText(path2);
                            FolderAdapter.this.inputField.setSelection(FolderAdapter.this.inputField.getText().toString().length());
                            FolderAdapter.this.activity.hiddenDir = path2;
                        }
                        return null;
                    }
                });
                folderPicker.showFolderPicker(FolderAdapter.this.activity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.folders.size();
    }

    /**
     * The holder is not recyclable, and getItemViewType gives each position its own type, so no
     * holder is reused for another row and the position captured by the listeners stays tied to
     * its row.
     */
    @Override
    public void onBindViewHolder(FolderViewHolder holder, final int position) {
        holder.setIsRecyclable(false);
        final ArrayList<String> gridLabels = buildFolderLabels(this.folders.get(position).getPath());
        holder.nameText.setText(gridLabels.get(0));
        // The folder image is loaded only for folders that have entries; empty folders keep the
        // layout's default thumbnail.
        if (gridLabels.size() > 1) {
            Glide.with(this.activity).load(R.drawable.ic_folder).into(holder.thumbnail);
        }
        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                FolderAdapter.this.showOptions(position);
                return true;
            }
        });
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderAdapter.this.activity.startActivity(new Intent(FolderAdapter.this.activity, CompassAudioHiddenActivity.class).putExtra("folderPath", FolderAdapter.this.folders.get(position).getPath()));
            }
        });
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = this.activity.getLayoutInflater().inflate(R.layout.item_audio_folder, parent, false);
        return new FolderViewHolder(itemView);
    }

    /**
     * Replaces the adapter's own list with the entries given and redraws every row.
     */
    public void setFolders(ArrayList<FolderItem> folders) {
        this.folders.clear();
        this.folders.addAll(folders);
        notifyDataSetChanged();
    }

    /**
     * Returns a distinct view type for each position; with the holder marked not recyclable above,
     * rows are never shared between positions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
