/*
 * Shows a dialog that browses a directory tree through a FileListAdapter and reads or writes one
 * file chosen in it. The constructor inflates the layout, binds the list to the adapter and
 * installs default listeners. Calling showReadDialog or showWriteDialog then rebinds the action
 * button and shows the dialog. Tapping list rows either moves the adapter to another directory or
 * copies a file name into the name field. The chosen path is the adapter's current directory plus
 * that field's text. Reads hand the loaded bytes to a ContentCallback, while writes go straight to
 * disk or, for an existing file, through a confirmation dialog.
 */
package wago.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import wago.common.dialog.StatusDialog;
import wago.resources.AppResources;

public class FileBrowserDialog extends Dialog {

    /**
     * File extensions, without the dot, that setFileFilters lets through; null means every file is
     * listed.
     */
    private String[] filters = null;
    /**
     * Extension that writeFile adds through appendExtension when the chosen name lacks it; null
     * turns the adding off.
     */
    private String extension = null;

    public enum AccessMode {
        READ, WRITE
    };

    /**
     * Sets only the starting editable state of the name field; showReadDialog and showWriteDialog
     * set that state again when called.
     */
    private final AccessMode mode;
    /**
     * Action button whose label and click handler are replaced by showReadDialog or
     * showWriteDialog.
     */
    private final Button readButton;
    private final Button cancelButton;
    private final EditText name;
    private final ListView list;
    /**
     * Holds the listing of the current directory; the dialog asks it for the current path when
     * building file paths.
     */
    private final FileListAdapter adapter;

    public FileBrowserDialog(Context context, AccessMode mode, int theme) {
        super(context, theme);
        this.mode = mode;
        setContentView(AppResources.Layouts.filebrowserdialog);
        readButton = (Button) findViewById(AppResources.Ids.button1);
        cancelButton = (Button) findViewById(AppResources.Ids.button2);
        name = (EditText) findViewById(AppResources.Ids.edtFileName);
        list = (ListView) findViewById(AppResources.Ids.filedirlist);
        list.setCacheColorHint(Color.TRANSPARENT);
        // The adapter lists the external storage directory as soon as it is built, before any
        // filter has been set.
        adapter = new FileListAdapter(getContext(),AppResources.Layouts.file_listitem,AppResources.Ids.txtItem);
        list.setAdapter(adapter);
        setupListeners();
    }

    /**
     * Writes the whole array to the file, replacing any earlier content, by staging it in a memory
     * buffer and copying that buffer to a FileOutputStream; an IOException from creating or
     * writing the file goes to the caller.
     */
    private void saveBytes(byte[] bulkData, File file) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        bos.write(bulkData);
        bos.writeTo(fos);
        bos.flush();
        bos.close();
        fos.close();

    }

    /**
     * Adds a dot and the extension unless the text after the last dot already ends with that
     * extension, ignoring case. With extension txt, report becomes report.txt, Report.TXT stays as
     * it is, and data.csv becomes data.csv.txt.
     */
    private String appendExtension(String filePath) {
        if (getExtension() != null) {
            String[] splitter = filePath.split("\\.");
            // Fewer than two pieces means the path contains no dot, so it always gets the
            // extension.
            if (splitter.length < 2 || !splitter[splitter.length - 1].toUpperCase().endsWith(getExtension().toUpperCase())) {
                filePath = filePath + "." + getExtension();
            }
        }
        return filePath;
    }

    /**
     * Sets the name field's editable state from the mode and installs default handlers. Until a
     * show method replaces its listener, the action button only dismisses the dialog, and list
     * taps drive navigation.
     */
    private void setupListeners() {
        if (name != null) {
            if (mode == AccessMode.READ) {
                name.setEnabled(false);
                name.setFocusable(false);
            } else {
                name.setEnabled(true);
                name.setFocusable(true);
                name.setFocusableInTouchMode(true);
            }
        }
        readButton.setText(AppResources.Strings.file_read_button);
       
        cancelButton.setText(AppResources.Strings.file_opendialog_cancel);
        readButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FileBrowserDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FileBrowserDialog.this.dismiss();
            }
        });
        // A file row copies its name into the name field, and a folder row opens that folder. The
        // header row of a non-root directory (TYPE_DIR) moves up to its parent. The root header
        // matches no branch, so tapping it does nothing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                FileListAdapter adapt = (FileListAdapter) parent.getAdapter();
               FileItem item =  adapt.getItem(pos);
                
                if (item.getType() == FileItem.TYPE_FILE) {
                    name.setText(item.getName());
                } else if (item.getType() == FileItem.TYPE_DIR) {
                  adapt.setCurrentDirectory(adapt.getItem(pos).getParentDirectory());
                } else if (item.getType() == FileItem.TYPE_FOLDER) {
                    adapt.setCurrentDirectory(adapt.getItem(pos).getSelectionPath());
                }
            }
        });

    }

    /**
     * The current path always ends with a separator, so /sdcard/docs/ and notes.txt give
     * /sdcard/docs/notes.txt; with an empty name field the result is just the directory.
     */
    public String getFilePath() {
        return getCurrentDirectory() + getFileName();
    }

    /**
     * Also moves the listing back to the new root and lists it again.
     */
    public void setRootDirectory(String rootDir) {
        adapter.setRootDirectory(rootDir);
    }

    /**
     * Disables the name field so only tapping a file row can fill it, then binds the action button
     * to read the chosen path with a 1024-byte buffer. The dialog closes only when the read
     * succeeds; on an error it stays open beneath the error dialog.
     */
    public void showReadDialog(final ContentCallback callback) {
       
        if (name != null) {
            name.setEnabled(false);
            name.setFocusable(false);
        }
        readButton.setText(AppResources.Strings.file_read_button);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean blnResult = readFile(getFilePath(), new byte[1024], callback);
              
                if (blnResult) {
                    dismiss();
                }

            }
        });
        show();
    }

    /**
     * Enables the name field for typing and binds the action button to write the given bytes to
     * the chosen path; after a direct write it shows a two-second confirmation and closes. When
     * writeFile returns false, as it does while an overwrite question is pending, nothing more
     * happens here, because that question's own handler reports the result and closes the dialog.
     */
    public void showWriteDialog(final byte[] bytes) {
        if (name != null) {
            name.setEnabled(true);
            name.setFocusable(true);
            name.setFocusableInTouchMode(true);
        }
        readButton.setText(AppResources.Strings.file_write_button);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = writeFile(bytes, getFilePath());
                if (result) {
                     StatusDialog.create(getContext(), AppResources.Strings.file_write_title, AppResources.Strings.file_write_positve_feedback , StatusDialog.StatusType.TYPE_INFORMATION).showTimed(2);
                    dismiss();
                }

            }
        });
        show();
    }

    /**
     * Installs an adapter filter that always keeps directories and keeps a file only if its name
     * ends, ignoring case, with a dot plus one of the given extensions; the current directory is
     * listed again at once. With the single filter txt, NOTES.TXT is shown and notes.txt.bak is
     * hidden, and a null array shows every file.
     */
    public void setFileFilters(String[] filters) {
        this.filters = filters;
        adapter.setFilter(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // The filter receives only the parent directory and a name, so a File is built to
                // tell directories apart from files.
                boolean isDirectory = new File(dir + File.separator + filename).isDirectory();
                if (isDirectory) {
                    return true;
                } else if (FileBrowserDialog.this.filters != null) {
                    for (int i = 0; i < FileBrowserDialog.this.filters.length; i++) {
                        String filter = FileBrowserDialog.this.filters[i];

                        if (filename.toUpperCase().endsWith("." + filter.toUpperCase())) {

                            return true;
                        }
                    }
                } else {
                    return true;
                }
                // Reached only when filters is non-null and no extension matched, so an empty
                // array hides every file.
                return false;
            }
        });
    }

    /**
     * Reads at most buffer.length bytes from the start of a regular file into buffer, passes a
     * copy of exactly the bytes read to callback when one is given, and returns true. A missing
     * path, a directory or an IOException shows the file-not-found error dialog with the path
     * filled in and returns false, without calling callback.
     */
    public boolean readFile(String filename, byte[] buffer, ContentCallback callback) {
        boolean blnResult = true;
        File f = new File(filename);
        if (f.exists() && f.isFile()) {
            InputStream inputStream;
            try {

                inputStream = new BufferedInputStream(new FileInputStream(f));
                int len = 0;
                int lenTotal = 0;
                // A single read may return fewer bytes than asked for, so reading repeats at the
                // next offset until it reports end of stream (-1) or the buffer is full. With the
                // 1024-byte buffer, a 300-byte file gives 300 bytes, while a 3000-byte file stops
                // at 1024.
                while (len >= 0 && buffer.length > lenTotal) {
                    len = inputStream.read(buffer, lenTotal, buffer.length - lenTotal);
                    if (len > 0) {
                        lenTotal = lenTotal + len;
                    }

                }

                inputStream.close();
                // Copies only the filled part of the buffer, so the callback gets an array sized
                // to the data rather than to the buffer.
                byte[] result = new byte[lenTotal];

                for (int i = 0; i < result.length; i++) {
                    result[i] = buffer[i];
                }
                if (callback != null) {
                    callback.onBytesRead(result);
                }

            } catch (IOException ex) {
                   String msg = getContext().getResources().getString(AppResources.Strings.file_read_message_filenotfound);
                  StatusDialog sd =   StatusDialog.create(getContext(), AppResources.Strings.file_read_title, String.format(msg, filename), StatusDialog.StatusType.TYPE_ERROR, AppResources.Strings.dialogs_button_ok);
                  sd.show();
                blnResult = false;
            }
        } else {

            String msg = getContext().getResources().getString(AppResources.Strings.file_read_message_filenotfound);
            StatusDialog sd =   StatusDialog.create(getContext(), AppResources.Strings.file_read_title, String.format(msg, filename), StatusDialog.StatusType.TYPE_ERROR, AppResources.Strings.dialogs_button_ok);
            sd.show();
            blnResult = false;
        }
        return blnResult;
    }

    /**
     * Adds the extension to filename, then writes the bytes and returns true only when the file
     * did not exist and could be created. An existing regular file brings up a yes/no warning and
     * returns false at once; the overwrite, the success message and the closing of this dialog
     * happen later in the yes handler. A directory with that name, or an IOException, shows an
     * error dialog and returns false.
     */
    public boolean writeFile(final byte[] bytes, String filename) {
        filename = appendExtension(filename);
        final File f = new File(filename);
        // Built before the checks but shown only for the overwrite question; its message is filled
        // in once the path is known to be a file.
        final StatusDialog dialog = StatusDialog.create(getContext(), AppResources.Strings.file_write_title, "", StatusDialog.StatusType.TYPE_WARNING, AppResources.Strings.file_write_question_yes, AppResources.Strings.file_write_question_no);
        if (f.exists()) {
            if (f.isFile()) {

                dialog.setMessage(String.format(getContext().getResources().getString(AppResources.Strings.file_write_message_exists), filename));
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // createNewFile does nothing for a file that already exists, and
                            // saveBytes then replaces its content.
                            f.createNewFile();
                            saveBytes(bytes, f);
                            dialog.dismiss();
                            StatusDialog.create(getContext(), AppResources.Strings.file_write_title, AppResources.Strings.file_write_positve_feedback, StatusDialog.StatusType.TYPE_INFORMATION).showTimed(2);
                                     
                             FileBrowserDialog.this.dismiss();
                        } catch (IOException ex) {
                            // On failure the question dialog stays open, and the exception message
                            // is added below the error text.
                            StatusDialog.create(getContext(), AppResources.Strings.file_write_title, getContext().getResources().getString(AppResources.Strings.file_write_message_cannotwrite) + "\n ->" + ex.getMessage(), StatusDialog.StatusType.TYPE_ERROR, AppResources.Strings.dialogs_button_ok).show();
                        }

                    }
                });
                dialog.show();
            } else {
                StatusDialog.create(getContext(), AppResources.Strings.file_write_title, AppResources.Strings.file_write_message_nameexists, StatusDialog.StatusType.TYPE_ERROR, AppResources.Strings.dialogs_button_ok).show();
            }
        } else {
            try {
                // Missing parent directories are created first so that a file can be written into
                // a new subfolder.
                File parent = f.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                f.createNewFile();
                saveBytes(bytes, f);
                return true;
            } catch (IOException ex) {
                StatusDialog.create(getContext(), AppResources.Strings.file_write_title, getContext().getResources().getString(AppResources.Strings.file_write_message_cannotwrite) + "\n ->" + ex.getMessage(), StatusDialog.StatusType.TYPE_ERROR, AppResources.Strings.dialogs_button_ok).show();
            }

        }

        return false;
    }

    /**
     * Returns the name field's text, whether typed or set by tapping a file row; it may be empty.
     */
    public String getFileName() {
        return String.valueOf(name.getText());
    }

    /**
     * @param extension the extension to set
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * The returned path ends with a separator, because the adapter adds one.
     */
    public String getCurrentDirectory() {
        return adapter.getCurrentPath();
    }

    /**
     * @return the extension
     */
    public String getExtension() {
        return extension;
    }
}
