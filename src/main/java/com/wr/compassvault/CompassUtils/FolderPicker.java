/*
 * Shows a dialog for browsing folders under external storage and reports the chosen one.
 * showFolderPicker resets state to the storage root and binds entries to the adapter. Each row tap
 * calls navigate, which steps into a subfolder or back to the previous one, refilling the same
 * entries list in place and pushing or popping history. entries and subFolderPaths run in parallel
 * with an offset of one, since entries[0] is always "..". Pressing Select hands currentPath to the
 * listener, which setListener must have set before that button is pressed.
 */
package com.wr.compassvault.CompassUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.R;

import java.io.File;
import java.util.ArrayList;

public class FolderPicker {

    /**
     * Stack of folders left by stepping into a subfolder; its top is where ".." returns.
     */
    ArrayList<String> history = new ArrayList<>();
    ArrayList<String> entries;
    ArrayList<String> subFolderPaths = new ArrayList<>();
    String currentPath = "", selected;
    FolderSelectedListener listener;
    FolderAdapter adapter;
    TextView pathLabel;

    private void showPath(String s)
    {
        pathLabel.setText(s);
    }

    public void showFolderPicker(Context con)
    {
        entries = new ArrayList<>();
        String base = Environment.getExternalStorageDirectory().toString();
        this.history = new ArrayList<>();
        this.currentPath = base;

        entries.add("..");
        // listSubfolders also refills subFolderPaths, so entry i here maps to subFolderPaths[i -
        // 1].
        entries.addAll(listSubfolders(base));

        AlertDialog.Builder b = new AlertDialog.Builder(con);
        b.setTitle("SELECT FOLDER");
        LayoutInflater inflater = LayoutInflater.from(con);
        View view = inflater.inflate(R.layout.dialog_select_folder, null);
        b.setView(view);

        RecyclerView list = view.findViewById(R.id.recycler);
        pathLabel = view.findViewById(R.id.path);

        list.setLayoutManager(new LinearLayoutManager(con));
        adapter = new FolderAdapter(con, entries);
        list.setAdapter(adapter);

        b.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                selected = "";
            }
        });

        b.setPositiveButton("Select", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onFolderSelected(currentPath);
            }
        });

        AlertDialog dialog = b.create();
        dialog.show();
        // Runs after pathLabel has been found in the inflated view; calling showPath before that
        // would hit a null label.
        showPath(currentPath);
    }

    /**
     * Returns the names of visible folders directly inside path and, as a side effect, replaces
     * subFolderPaths with their absolute paths in the same order. Names starting with "." are
     * skipped. A missing or unreadable folder, for which listFiles returns null, yields an empty
     * list.
     */
    public ArrayList<String> listSubfolders(String path)
    {
        if(subFolderPaths == null)
            subFolderPaths = new ArrayList<>();
        else
            subFolderPaths.clear();
        ArrayList<String> list = new ArrayList<>();
        File dir = new File(path);
        File[] files = dir.listFiles();
        if(files!=null){
            for(File f : files){
                if(f.isDirectory() && !f.getName().startsWith(".")){
                    list.add(f.getName());
                    this.subFolderPaths.add(f.getAbsolutePath());
                }
            }
        }
        return list;
    }

    public void setListener(FolderSelectedListener listener)
    {
        this.listener = listener;
    }

    // Position 0 is the ".." entry that goes back to the previous folder
    public void navigate(int i)
    {
        // Going back relists the top of history, makes it current, then pops it. At the root,
        // history is empty and the tap does nothing. Example: from the root, tapping entry 2
        // pushes the root and opens subFolderPaths[1]. Tapping ".." then relists the root and
        // leaves history empty, so currentPath is set to the storage root.
        if (i == 0)
        {
            if(this.history.size() > 0)
            {
                this.entries.clear();
                this.entries.add("..");
                this.entries.addAll(listSubfolders(this.history.get(this.history.size() - 1)));
                this.adapter.notifyDataSetChanged();
                this.currentPath = this.history.get(this.history.size() - 1);
                this.history.remove(this.history.size()-1);
                if(this.history.size() ==0)
                    this.currentPath = Environment.getExternalStorageDirectory().toString();
                showPath(this.currentPath);
            }
        }
        else
        {
            // Pushes before currentPath changes so ".." can return here. The index lookup must
            // also happen before listSubfolders overwrites subFolderPaths.
            this.history.add(currentPath);
            this.currentPath = this.subFolderPaths.get(i - 1);
            this.entries.clear();
            this.entries.add("..");
            this.entries.addAll(listSubfolders(this.subFolderPaths.get(i - 1)));
            this.adapter.notifyDataSetChanged();
            showPath(this.currentPath);
        }
    }

    public interface FolderSelectedListener
    {
        /**
         * The Select button ignores the returned value.
         */
        public String onFolderSelected(String path);
    }

    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder>
    {
        public ArrayList<String> names = new ArrayList<>();
        Context context;

        public FolderAdapter(Context con, ArrayList<String> list)
        {
            this.context = con;
            // Keeps the caller's list itself rather than a copy, so navigate's edits to entries
            // show up after notifyDataSetChanged.
            this.names = list;
        }

        @Override
        public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position bound here. Each refill calls notifyDataSetChanged, which
                    // rebinds rows and renews these listeners.
                    navigate(position);
                }
            });
            holder.label.setText(names.get(position));
        }

        @NonNull
        @Override
        public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.simple_folder_layout,parent,false);
            return new FolderViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.names.size();
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            TextView label;

            public FolderViewHolder(View itemView) {
                super(itemView);

                this.container = itemView.findViewById(R.id.mainContainer);
                this.label = itemView.findViewById(R.id.txtLabel);
            }
        }
    }
}
