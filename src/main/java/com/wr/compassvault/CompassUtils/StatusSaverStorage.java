/*
 * Gives paths on external storage: the StatusSaver folder directly under the storage root, and the
 * root itself from every other getter. Both paths are fixed when the object is built.
 * createStatusSaverDir makes that folder with a single mkdir when it is absent.
 */
package com.wr.compassvault.CompassUtils;

import android.os.Environment;

import java.io.File;

public class StatusSaverStorage {
    String externalRoot = Environment.getExternalStorageDirectory().toString();
    String statusSaverPath = (externalRoot + "/StatusSaver");

    public void createStatusSaverDir()
    {
        File statusSaver = new File(statusSaverPath);
        if(!statusSaver.exists())
            statusSaver.mkdir();
    }

    public String getRootDir()
    {
        return this.externalRoot;
    }

    public String getStorageDir()
    {
        return this.externalRoot;
    }

    public String getBaseDir()
    {
        return this.externalRoot;
    }

    public String getExternalDir()
    {
        return this.externalRoot;
    }

    public String getSdCardDir()
    {
        return this.externalRoot;
    }

    public String getStatusSaverDir()
    {
        return this.statusSaverPath;
    }

    public String getStorageRootDir()
    {
        return this.externalRoot;
    }

    public void init() {
    }
}
