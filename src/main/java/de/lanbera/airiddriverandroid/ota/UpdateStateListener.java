/*
 * Callbacks for an update run: version check or up-to-date report, progress, then finish, abort or
 * error.
 */
package de.lanbera.airiddriverandroid.ota;

public interface UpdateStateListener {
    boolean onUpdateAvailable(Version installed, Version available);

    void onUpdateFinished();
    void onUpdateAborted();

    void onError(String msg);

    void onUpToDate(Version installed);

    void onProgress(float percent);
}
