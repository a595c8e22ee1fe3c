/*
 * Lists hidden audio items, showing each file's name without a trailing ".lock" and its size, with
 * behaviour driven by the selectionMode flag. Outside selection mode a tap asks the activity to
 * play from the tapped item. A long-press marks the item, turns selection mode on and tells the
 * activity to enter it, after which taps toggle marks. Each mark is the AudioItem's visibility
 * value mirrored onto the row overlay, and the count is the activity's selectedCount. When a
 * deselect brings that count to zero, the adapter leaves selection mode and tells the activity to
 * exit it. setItems fills the list.
 */
package com.wr.compassvault.CompassAudio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wr.compassvault.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class HiddenAudioAdapter extends RecyclerView.Adapter<HiddenAudioAdapter.HiddenAudioHolder> {

    CompassAudioHiddenActivity activity;
    /**
     * Public, but setItems refills this same list in place rather than replacing it.
     */
    public ArrayList<AudioItem> items;
    /**
     * True while taps toggle marks instead of starting playback. A long-press that selects sets
     * it, and reaching a count of zero clears it. The activity can also set it through
     * enableSelection and disableSelection.
     */
    boolean selectionMode;

    public HiddenAudioAdapter(CompassAudioHiddenActivity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
    }

    public class HiddenAudioHolder extends RecyclerView.ViewHolder {

        TextView lockBadge;
        TextView nameText;
        RelativeLayout overlay;
        RelativeLayout rowLayout;
        TextView sizeText;

        public HiddenAudioHolder(View view) {
            super(view);
            this.lockBadge = (TextView) view.findViewById(R.id.size_text);
            this.nameText = (TextView) view.findViewById(R.id.name_text);
            this.sizeText = (TextView) view.findViewById(R.id.subtitle_text);
            this.overlay = (RelativeLayout) view.findViewById(R.id.button_more);
            this.rowLayout = (RelativeLayout) view.findViewById(R.id.button_remove);
            // The view bound as lockBadge is always hidden in this list, so rows show only the
            // name and the size.
            lockBadge.setVisibility(View.GONE);
        }
    }

    private String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * Byte count picks the unit, with at most two decimals: under 1024² it uses KB, under about
     * 1024³ MB, else GB. For example, 3,221,225,472 bytes divides to exactly 3 and prints "3 GB".
     * A missing file has length 0 and shows "0 KB".
     */
    private String formatFileSize(String path) {
        float length = new File(path).length();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        if (length < 1048576.0f) {
            StringBuilder sb = new StringBuilder();
            sb.append(decimalFormat.format(length / 1024.0f));
            sb.append(" KB");
            return sb.toString();
        } else if (length < 1.0737418E9f) {
            StringBuilder sb = new StringBuilder();
            sb.append(decimalFormat.format((length / 1024.0f) / 1024.0f));
            sb.append(" MB");
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(decimalFormat.format(((length / 1024.0f) / 1024.0f) / 1024.0f));
            sb.append(" GB");
            return sb.toString();
        }
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(HiddenAudioHolder hiddenAudioHolder, final int position) {
        // The overlay's visibility doubles as the item's selection state
        hiddenAudioHolder.overlay.setVisibility(this.items.get(position).getVisibility());
        String fileName = getFileName(this.items.get(position).getPath());
        // Hidden files carry a ".lock" suffix that is not shown
        if (fileName.length() > 5 && fileName.substring(fileName.length() - 5).equalsIgnoreCase(".lock")) {
            // The length > 5 guard leaves a name that is only ".lock" unchanged. The match ignores
            // case, so "track.mp3.LOCK" becomes "track.mp3".
            fileName = fileName.substring(0, fileName.length() - 5);
        }
        hiddenAudioHolder.nameText.setText(fileName);
        hiddenAudioHolder.sizeText.setText(formatFileSize(this.items.get(position).getPath()));
        hiddenAudioHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a tap only toggles the mark; the return below keeps it from
                // also starting playback.
                if (HiddenAudioAdapter.this.selectionMode) {
                    if (HiddenAudioAdapter.this.items.get(position).getVisibility() == View.GONE) {
                        HiddenAudioAdapter.this.items.get(position).setVisibility(View.VISIBLE);
                        HiddenAudioAdapter.this.activity.selectedCount++;
                        HiddenAudioAdapter.this.activity.updateTitle();
                    } else {
                        HiddenAudioAdapter.this.items.get(position).setVisibility(View.GONE);
                        HiddenAudioAdapter.this.activity.selectedCount--;
                        HiddenAudioAdapter.this.activity.updateTitle();
                        // At zero, selection mode ends both in the activity and here, so the next
                        // tap plays instead of selecting.
                        if (HiddenAudioAdapter.this.activity.selectedCount == 0) {
                            HiddenAudioAdapter.this.activity.exitSelectionMode();
                            HiddenAudioAdapter.this.selectionMode = false;
                        }
                    }
                    HiddenAudioAdapter.this.notifyItemChanged(position);
                    return;
                }
                // Passes the whole list and the index, so the activity receives the list as well
                // as the item to start from.
                HiddenAudioAdapter.this.activity.playAt(HiddenAudioAdapter.this.items, position, true);
            }
        });
        hiddenAudioHolder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long-press toggles whatever selectionMode is. Selecting through it also
                // switches the mode on, which makes it the way into selection mode.
                if (HiddenAudioAdapter.this.items.get(position).getVisibility() == View.GONE) {
                    HiddenAudioAdapter.this.items.get(position).setVisibility(View.VISIBLE);
                    HiddenAudioAdapter.this.activity.selectedCount++;
                    HiddenAudioAdapter.this.selectionMode = true;
                    HiddenAudioAdapter.this.activity.updateTitle();
                    HiddenAudioAdapter.this.activity.enterSelectionMode();
                } else {
                    HiddenAudioAdapter.this.items.get(position).setVisibility(View.GONE);
                    HiddenAudioAdapter.this.activity.selectedCount--;
                    HiddenAudioAdapter.this.activity.updateTitle();
                    if (HiddenAudioAdapter.this.activity.selectedCount == 0) {
                        HiddenAudioAdapter.this.activity.exitSelectionMode();
                        HiddenAudioAdapter.this.selectionMode = false;
                    }
                }
                HiddenAudioAdapter.this.notifyItemChanged(position);
                // Returning true consumes the long-press, so the row's click listener does not
                // also fire for the same touch.
                return true;
            }
        });
    }

    @Override
    public HiddenAudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the activity's inflater; attachToRoot is false because RecyclerView adds
        // the row itself.
        return new HiddenAudioHolder(this.activity.getLayoutInflater().inflate(R.layout.list_item, parent, false));
    }

    /**
     * Only flips the flag; item marks and selectedCount are left as they are.
     */
    public void disableSelection() {
        this.selectionMode = false;
    }

    /**
     * Only sets the flag; no item is marked and selectedCount does not change.
     */
    public void enableSelection() {
        this.selectionMode = true;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to arrayList don't
     * reach the adapter. The null branch rebuilds the list if the public field was set to null.
     * notifyDataSetChanged then rebinds every row.
     */
    public void setItems(ArrayList<AudioItem> arrayList) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items.clear();
        }
        this.items.addAll(arrayList);
        notifyDataSetChanged();
    }
}
