/*
 * Shows a folder's subfolders and files as a list dialog and walks the tree one dialog at a time.
 * currentDir is the state every step shares: show() lists it through listEntries(), and each tap
 * either moves currentDir and calls show() again for a fresh dialog, or passes a File to select(),
 * which closes the latest dialog and calls the listener. Set the listener, start folder and filter
 * before show(); with no start folder set, show() begins at the root "/".
 */
package com.zentelix.deviceowner.helpers.filelister;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog listing the folders and files of a directory. Tapping a folder opens it, ".." goes up,
 * tapping a file chooses it, and "Select" chooses the folder shown.
 */
public class FileListerDialog {

    public enum FILE_FILTER {
        ALL_FILES,
        DIRECTORY_ONLY
    }

    public interface OnFileSelectedListener {
        void onFileSelected(File file, String path);
    }

    private final Context context;
    private File currentDir;
    /**
     * Defaults to ALL_FILES; DIRECTORY_ONLY leaves files out of the list, so a choice can then be
     * made only through Select, which returns the folder shown.
     */
    private FILE_FILTER fileFilter = FILE_FILTER.ALL_FILES;
    private OnFileSelectedListener listener;
    private AlertDialog dialog;

    private FileListerDialog(Context context) {
        this.context = context;
    }

    public static FileListerDialog createFileListerDialog(Context context) {
        return new FileListerDialog(context);
    }

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    public void setDefaultDir(String path) {
        currentDir = new File(path);
    }

    public void setFileFilter(FILE_FILTER fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void show() {
        if (currentDir == null) {
            currentDir = new File("/");
        }
        final List<File> entries = listEntries();
        // Row 0 is always ".." so entry i sits at row i + 1, and the click handler undoes that
        // offset with which - 1; with entries [docs, a.txt], tapping row 2 picks a.txt.
        String[] names = new String[entries.size() + 1];
        names[0] = "..";
        for (int i = 0; i < entries.size(); i++) {
            File f = entries.get(i);
            names[i + 1] = f.isDirectory() ? f.getName() + "/" : f.getName();
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(currentDir.getAbsolutePath())
                .setItems(names, (d, which) -> {
                    if (which == 0) {
                        // At the root getParentFile() is null, so currentDir stays where it is and
                        // the same folder is shown again.
                        if (currentDir.getParentFile() != null) {
                            currentDir = currentDir.getParentFile();
                        }
                        show();
                    } else if (entries.get(which - 1).isDirectory()) {
                        currentDir = entries.get(which - 1);
                        show();
                    } else {
                        select(entries.get(which - 1));
                    }
                })
                .setPositiveButton("Select", (d, which) -> select(currentDir))
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    private List<File> listEntries() {
        List<File> entries = new ArrayList<>();
        // listFiles() gives null when currentDir is not a readable folder; the list then stays
        // empty and the dialog offers only ".." and Select.
        File[] files = currentDir.listFiles();
        if (files != null) {
            // Sorting once by path and then taking folders before files puts every folder ahead of
            // every file, each group in path order.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                }
            }
            if (fileFilter == FILE_FILTER.ALL_FILES) {
                for (File f : files) {
                    if (!f.isDirectory()) {
                        entries.add(f);
                    }
                }
            }
        }
        return entries;
    }

    private void select(File file) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onFileSelected(file, file.getAbsolutePath());
        }
    }
}
