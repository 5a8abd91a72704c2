/*
 * Receives the bytes that a file browser read has loaded from a file.
 */
package wago.filebrowser;

public interface ContentCallback {
     void onBytesRead(byte[] bytes);
}
