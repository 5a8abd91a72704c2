/*
 * Supplies the browser list with the contents of one directory at a time, rebuilding all rows
 * whenever the directory, root or filter changes. Each rebuild puts a header row for the directory
 * first, then sorted subfolders, then sorted files, and records that directory as the current one.
 * The root and current directory both start at external storage. The header is a root row only
 * when the listed directory equals the root.
 */
package wago.filebrowser;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

import wago.resources.AppResources;

public class FileListAdapter extends ArrayAdapter<FileItem> {

    /**
     * Concatenating with "" turns the storage File into its path string, which is then wrapped in
     * a new File.
     */
    private File rootDirectory = new File("" + Environment.getExternalStorageDirectory());
    private File currentDirectory = rootDirectory;
    /**
     * Stays null until setFilter is called, so the first listing shows every entry.
     */
    private FilenameFilter filter = null;

    public FileListAdapter(Context context, int layout, int textView) {
        super(context, layout, textView);
        refresh();
    }

    /**
     * listFiles returns null when path is not a readable directory, and the list then holds only
     * the header row. Names are sorted in String order, so upper-case names come before lower-case
     * ones.
     */
    private void populate(File path, FilenameFilter filter) {

        File[] list = path.listFiles(filter);

        ArrayList<String> dirs = new ArrayList<String>();
        ArrayList<String> files = new ArrayList<String>();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {

                if (list[i].isDirectory()) {
                    dirs.add(list[i].getName());
                } else {
                    files.add(list[i].getName());
                }
            }

            Collections.sort(dirs);

            Collections.sort(files);
        }

        super.clear();
        if (path.compareTo(rootDirectory) == 0) {
            add( new FileItem(path.getAbsolutePath(), path.getAbsolutePath(), FileItem.TYPE_ROOT));
        } else {
            add( new FileItem(path.getAbsolutePath(), path.getAbsolutePath(), FileItem.TYPE_DIR));
        }
        // Must be set before the rows below are added, because they take their directory from
        // getCurrentPath.
        currentDirectory = path;
        int filesIndex = 0;
        // One index walks both lists. With 2 folders and 3 files, indexes 0 and 1 add folders and
        // indexes 2 to 4 add files, which land at list positions 1 to 5 after the header.
        for (int i = 0; i < dirs.size() + files.size(); i++) {
            if (i < dirs.size()) {
                add(new FileItem(getCurrentPath(), dirs.get(i), FileItem.TYPE_FOLDER));
            } else {
                if (filesIndex < files.size()) {
                    add(new FileItem(getCurrentPath(), files.get(filesIndex), FileItem.TYPE_FILE));
                    filesIndex++;
                }
            }
        }
    }

    private void refresh() {
        populate(currentDirectory, filter);
    }

    /**
     * Always ends with a separator, so /sdcard becomes /sdcard/; FileItem and the dialog append
     * names to it directly.
     */
    public String getCurrentPath() {
        String result = currentDirectory.getAbsolutePath();
        if (!result.endsWith(File.separator)) {
            result += File.separator;
        }
        return result;
    }

    public void setFilter(FilenameFilter filter) {
        this.filter = filter;
        populate(currentDirectory, filter);
    }

    /**
     * Accepts any path string; a path that is not a directory gives a list holding only its header
     * row.
     */
    public void setCurrentDirectory(String path) {
        currentDirectory = new File(path);
        populate(currentDirectory, filter);
    }

    public void setRootDirectory(String rootDir) {
        this.rootDirectory = new File(rootDir);
        currentDirectory = rootDirectory;
        populate(currentDirectory, filter);
    }

    /**
     * Puts the item's icon left of the text with a 5 dp gap converted to pixels and rounded. At
     * density 2.0 that is 10.5, which the cast turns into 10.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View result = super.getView(pos, convertView, parent);
        TextView view = (TextView)result.findViewById(AppResources.Ids.txtItem);
        view.setCompoundDrawablesWithIntrinsicBounds(getItem(pos).getIconRes(), 0, 0, 0);
          view.setCompoundDrawablePadding((int) (5 * getContext().getResources().getDisplayMetrics().density + 0.5f));
        return result;
    }

}
