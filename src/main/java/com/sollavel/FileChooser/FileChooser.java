/*
 * List activity that walks external storage depth-first when it is created and keeps every file
 * whose name ends with a requested extension. The collected files and the displayed names are
 * built in the same order, so a list position indexes both. A click returns the absolute path of
 * the file at that position and finishes.
 */
package com.sollavel.FileChooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the files under external storage whose names end with one of the extensions in the
 * "filterFileExtension" extra. The chosen file's path is returned in the
 * "fileSelected" extra with RESULT_OK.
 */
public class FileChooser extends ListActivity {
    private ArrayList<String> extensions;
    private ArrayList<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // matches iterates this list, so callers must supply the extra.
        extensions = getIntent().getStringArrayListExtra("filterFileExtension");
        File root = Environment.getExternalStorageDirectory();
        collect(root);
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files) {
            // The storage root prefix is cut off for display; with root /sdcard, the file
            // /sdcard/fw/a.bin is shown as /fw/a.bin.
            names.add(file.getAbsolutePath().substring(root.getAbsolutePath().length()));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void collect(File dir) {
        File[] list = dir.listFiles();
        // listFiles returns null for an unreadable directory or an I/O error; such a directory is
        // skipped silently.
        if (list == null) {
            return;
        }
        // Sorting by File's natural path order makes the listing stable, and a subdirectory's
        // files appear where that directory falls in the sort.
        Arrays.sort(list);
        for (File file : list) {
            if (file.isDirectory()) {
                collect(file);
            } else if (matches(file.getName())) {
                files.add(file);
            }
        }
    }

    private boolean matches(String name) {
        for (String extension : extensions) {
            // This is a plain, case-sensitive suffix test: ".bin" does not match a.BIN, and an
            // extension given without a dot, such as "bin", also matches "cabin".
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // The position can index files directly because names was filled from files in the same
        // order.
        data.putExtra("fileSelected", files.get(position).getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
