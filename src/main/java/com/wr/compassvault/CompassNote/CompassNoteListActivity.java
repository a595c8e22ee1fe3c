package com.wr.compassvault.CompassNote;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.wr.compassvault.CompassBaseActivity;
import com.wr.compassvault.CompassUtils.AdsManager;
import com.wr.compassvault.R;
import com.wr.compassvault.database.NoteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the notes of the vault, newest first. A tap edits a note, a long press deletes it. In decoy
 * mode (AdsManager.decoyMode) every call goes to the fake_note table instead of note.
 */
public class CompassNoteListActivity extends CompassBaseActivity {

    Toolbar toolbar;
    ListView noteList;
    Button addButton;

    NoteDatabase database;
    ArrayList<NoteData> notes = new ArrayList<>();
    ArrayAdapter<NoteData> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        noteList = findViewById(R.id.note_list);
        addButton = findViewById(R.id.btn_add_note);

        NoteDatabase.init(this);
        database = NoteDatabase.getInstance();

        // A NoteData carries the text in content and the date it was written in date
        adapter = new ArrayAdapter<NoteData>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(notes.get(position).getContent());
                ((TextView) view.findViewById(android.R.id.text2)).setText(notes.get(position).getDate());
                return view;
            }
        };
        noteList.setAdapter(adapter);

        noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showNoteDialog(notes.get(position));
            }
        });
        noteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog(notes.get(position));
                return true;
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog(null);
            }
        });

        loadNotes();
    }

    private void loadNotes() {
        notes.clear();
        notes.addAll(AdsManager.decoyMode ? database.getFakeNotes() : database.getNotes());
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a new note when note is null, else edits the text of the given one. The note's id
     * travels in its color field.
     */
    private void showNoteDialog(final NoteData note) {
        final EditText input = new EditText(this);
        if (note != null) {
            input.setText(note.getContent());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(note == null ? "New note" : "Edit note");
        builder.setView(input);
        builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                if (note == null) {
                    NoteData data = new NoteData();
                    data.setContent(text);
                    data.setDate(new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date()));
                    if (AdsManager.decoyMode) {
                        database.insertFakeNote(data);
                    } else {
                        database.insertNote(data);
                    }
                } else if (AdsManager.decoyMode) {
                    database.updateFakeNote(text, note.getNoteId(), note.getDate());
                } else {
                    database.updateNote(text, note.getNoteId(), note.getDate());
                }
                loadNotes();
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    private void showDeleteDialog(final NoteData note) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Delete this note?");
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AdsManager.decoyMode) {
                    database.deleteFakeNote(String.valueOf(note.getNoteId()));
                } else {
                    database.deleteNote(String.valueOf(note.getNoteId()));
                }
                loadNotes();
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }
}
