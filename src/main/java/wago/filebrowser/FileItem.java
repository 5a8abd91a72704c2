/*
 * Describes one row of the file browser list: a directory path, a display name and a kind (root
 * header, non-root directory header, subfolder or file) that picks the row's icon. Its path
 * helpers turn a row into the location the browser should open or fill in. FileListAdapter builds
 * these items, and FileBrowserDialog reads them when a row is tapped.
 */
package wago.filebrowser;

import java.io.File;

import wago.resources.AppResources;

public class FileItem {

    /**
     * Row kinds; applyType turns any value outside 0 to 3 into TYPE_ROOT.
     */
    public static final int TYPE_ROOT = 0;
    public static final int TYPE_DIR = 1;
    public static final int TYPE_FOLDER = 2;
    public static final int TYPE_FILE = 3;
    private final String directory;
    private final String name;
    private int type;
    private int iconRes;

    public FileItem(String directory, String name, int type) {
        this.directory = directory;
        this.name = name;
        applyType(type);
    }

    /**
     * Stores the type together with its icon. An unknown value recurses once with TYPE_ROOT, so
     * type and iconRes always end up holding one of the four kinds.
     */
    private void applyType(int type) {
        switch (type) {
            case TYPE_ROOT:
                iconRes = AppResources.Drawables.g_icon_folder_open_000_48px_weiss;
                this.type = type;
                break;
            case TYPE_DIR:
                iconRes = AppResources.Drawables.g_icon_folder_open_000_48px_weiss;
                this.type = type;
                break;
            case TYPE_FOLDER:
                iconRes = AppResources.Drawables.g_icon_folder_closed_000_48px_weiss;
                this.type = type;
                break;
            case TYPE_FILE:
                this.iconRes = AppResources.Drawables.file;
                this.type = type;
                String[] splitter = getName().split("\\.");
                if(splitter.length > 1 && "jfl".equalsIgnoreCase(splitter[splitter.length-1])){
                      this.iconRes = AppResources.Drawables.file;
                }
                break;
            default:
                applyType(TYPE_ROOT);
        }

    }

    public int getType() {
        return type;
    }

    /**
     * Ensures a trailing separator so a name can be appended directly.
     */
    public String getDirectoryPath() {
        String result = directory;
        if (!result.endsWith(File.separator)) {
            result += File.separator;
        }
        return result;

    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Header rows select their own directory, while folders and files select directory plus name;
     * for example, /sdcard/ and docs give /sdcard/docs.
     */
    public String getSelectionPath() {
        String result = "";
        switch (getType()) {
            case TYPE_DIR:
            case TYPE_ROOT:
                result = getDirectoryPath();
                break;
            case TYPE_FILE:
            case TYPE_FOLDER:
            default:
                result = getDirectoryPath() + getName();
                break;
        }
        return result;
    }

    /**
     * For a non-root directory header, drops the last path segment by splitting on the separator
     * and rejoining all but the final piece after a leading separator. For example, /a/b/ splits
     * into an empty piece, a and b, and yields //a/. Other kinds return their own directory path.
     */
    public String getParentDirectory() {
        String result;
        if(getType() == TYPE_DIR){
            String[] splitter = getDirectoryPath().split(File.separator);
            
            result = File.separator;
            for(int i=0; i < splitter.length-1; i++){
                result += splitter[i] + File.separator;
            }
        }else{
          result = getDirectoryPath();  
        }
       return  result;
    }

    @Override
    public String toString() {
        return getName();
    }
}
