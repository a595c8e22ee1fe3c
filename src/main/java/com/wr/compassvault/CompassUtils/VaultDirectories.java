/*
 * Builds the app's hidden folder tree on external storage and hands out its paths. Two layouts
 * exist: an older one under ".wr_compassvault/.files", and a newer one under ".CompassVaultMizz",
 * whose media folders sit below "Android/.sv/.data/.files" among ten hidden sibling folders. The
 * constructor first computes every path of both layouts. It then creates folders for one layout,
 * chosen by which root folders exist. On a first run with neither root present, it also adds a
 * "New Album" folder in each media folder. Most getters return the precomputed paths, while the
 * getApp getters build a path under "Android/data/wr.compassvault/.files" on each call.
 */
package com.wr.compassvault.CompassUtils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class VaultDirectories {

    /**
     * Fields without the mizz prefix belong to the older layout, except androidDir, which is the
     * newer layout's "Android" folder.
     */
    String externalRoot, wrRootDir, androidDir, filesDir, imagesDir, videosDir, audiosDir, fakeImagesDir, fakeVideosDir,
            fakeAudiosDir, statusSaverDir, fakeStatusDir,
            mizzRootDir, mizzFilesDir, mizzImagesDir, mizzVideosDir, mizzAudiosDir, mizzFakeImagesDir, mizzFakeVideosDir,
            mizzFakeAudiosDir, mizzStatusSaverDir, mizzFakeStatusDir;
    File wrRootFile, mizzRootFile;
    PreferenceStore prefs;
    /**
     * Built by initMizzPaths. hiddenDirs holds ten folders under androidDir, and hiddenSubDirs
     * holds two children of each, ".aaa" and ".data", twenty in all.
     */
    ArrayList<String> hiddenDirs, hiddenSubDirs;

    public VaultDirectories(Context con)
    {
        this.externalRoot = Environment.getExternalStorageDirectory().toString();
        this.prefs = PreferenceStore.getInstance(con);
        this.wrRootFile = new File(this.externalRoot + "/.wr_compassvault");
        this.mizzRootFile = new File(this.externalRoot + "/.CompassVaultMizz");

        // Both init methods must run before any create method, since the create methods build File
        // objects from these path fields.
        initWrPaths();
        initMizzPaths();

        // The older folder layout is only recreated when it exists without the newer one
        if (this.wrRootFile.exists() && this.mizzRootFile.exists())
        {
            // With both roots present, only the newer tree is filled in, and the older tree is
            // left as found.
            createMizzFolders();
        }
        else if (!this.wrRootFile.exists() && !this.mizzRootFile.exists())
        {
            // Fresh start with neither root. The flag makes album creation a one-time step: once
            // firstTimeKey is true, a later run that again finds no roots creates the tree without
            // the album folders.
            createMizzFolders();
            if (!prefs.getBoolean(PreferenceStore.firstTimeKey, false))
            {
                prefs.putBoolean(PreferenceStore.firstTimeKey, true);
                // Must follow createMizzFolders, because each album folder is made with a single
                // mkdir and needs its parent media folder to exist.
                createAlbumFolders();
            }
        }
        else if (this.wrRootFile.exists() && !this.mizzRootFile.exists())
        {
            createWrFolders();
        }
        else if (this.mizzRootFile.exists())
        {
            // Reached only when the newer root exists alone, since every other combination is
            // handled above.
            createMizzFolders();
        }
    }

    private void initMizzPaths()
    {
        this.mizzRootDir = this.externalRoot + "/.CompassVaultMizz";
        this.androidDir = this.mizzRootDir + "/Android";

        this.hiddenDirs = new ArrayList<>();
        hiddenDirs.add(this.androidDir + "/.mr");
        hiddenDirs.add(this.androidDir + "/.vr");
        hiddenDirs.add(this.androidDir + "/.kl");
        hiddenDirs.add(this.androidDir + "/.as");
        hiddenDirs.add(this.androidDir + "/.ar");
        hiddenDirs.add(this.androidDir + "/.zz");
        hiddenDirs.add(this.androidDir + "/.we");
        hiddenDirs.add(this.androidDir + "/.am");
        hiddenDirs.add(this.androidDir + "/.gc");
        hiddenDirs.add(this.androidDir + "/.sv");

        this.hiddenSubDirs = new ArrayList<>();
        for (String s : hiddenDirs)
        {
            hiddenSubDirs.add(s + "/.aaa");
            hiddenSubDirs.add(s + "/.data");
        }

        // Derived from the ".sv" entry of hiddenDirs and its ".data" child, so the files tree
        // hangs inside that pair.
        this.mizzFilesDir = this.androidDir + "/.sv/.data/.files";
        this.mizzImagesDir = this.mizzFilesDir + "/Images";
        this.mizzVideosDir = this.mizzFilesDir + "/Videos";
        this.mizzAudiosDir = this.mizzFilesDir + "/Audios";
        this.mizzFakeImagesDir = this.mizzFilesDir + "/FakeImages";
        this.mizzFakeVideosDir = this.mizzFilesDir + "/FakeVideos";
        this.mizzFakeAudiosDir = this.mizzFilesDir + "/FakeAudios";
        this.mizzStatusSaverDir = this.mizzFilesDir + "/StatusSaver";
        // The fake status folder sits inside the StatusSaver folder, so it must be created after
        // it.
        this.mizzFakeStatusDir = this.mizzStatusSaverDir + "/.fake";
    }

    private void initWrPaths()
    {
        this.wrRootDir = this.externalRoot + "/.wr_compassvault";

        this.filesDir = this.wrRootDir + "/.files";
        this.imagesDir = this.filesDir + "/Images";
        this.videosDir = this.filesDir + "/Videos";
        this.audiosDir = this.filesDir + "/Audios";
        this.fakeImagesDir = this.filesDir + "/FakeImages";
        this.fakeVideosDir = this.filesDir + "/FakeVideos";
        this.fakeAudiosDir = this.filesDir + "/FakeAudios";
        this.statusSaverDir = this.filesDir + "/StatusSaver";
        this.fakeStatusDir = this.statusSaverDir + "/.fake";
    }

    /**
     * Makes "New Album" under each of the six newer-layout image, video and audio folders, real
     * and fake. The StatusSaver folders get none.
     */
    public void createAlbumFolders()
    {
        File a1 = new File(this.mizzImagesDir + "/New Album");
        File a2 = new File(mizzVideosDir + "/New Album");
        File a3 = new File(mizzAudiosDir + "/New Album");
        File a4 = new File(mizzFakeImagesDir + "/New Album");
        File a5 = new File(mizzFakeVideosDir + "/New Album");
        File a6 = new File(mizzFakeAudiosDir + "/New Album");

        if (!a1.exists()) a1.mkdir();
        if (!a2.exists()) a2.mkdir();
        if (!a3.exists()) a3.mkdir();
        if (!a4.exists()) a4.mkdir();
        if (!a5.exists()) a5.mkdir();
        if (!a6.exists()) a6.mkdir();
    }

    public void createWrFolders()
    {
        File wrRoot = new File(wrRootDir);
        File files = new File(filesDir);
        File images = new File(imagesDir);
        File videos = new File(videosDir);
        File audios = new File(audiosDir);
        File fakeImages = new File(fakeImagesDir);
        File fakeVideos = new File(fakeVideosDir);
        File fakeAudios = new File(fakeAudiosDir);
        File statusSaver = new File(statusSaverDir);
        File fakeStatus = new File(fakeStatusDir);

        // mkdir creates one level only, so the steps run parent before child: root, then .files,
        // then its media folders, with StatusSaver before its .fake child.
        if(!wrRoot.exists())
            wrRoot.mkdir();

        if(!files.exists())
            files.mkdir();

        if(!images.exists())
            images.mkdir();

        if(!videos.exists())
            videos.mkdir();

        if(!audios.exists())
            audios.mkdir();

        if(!fakeImages.exists())
            fakeImages.mkdir();

        if(!fakeVideos.exists())
            fakeVideos.mkdir();

        if(!fakeAudios.exists())
            fakeAudios.mkdir();

        if(!statusSaver.exists())
            statusSaver.mkdir();

        if(!fakeStatus.exists())
            fakeStatus.mkdir();
    }

    public void createMizzFolders()
    {
        File mizzRoot = new File(mizzRootDir);
        File mizzAndroid = new File(androidDir);

        if(!mizzRoot.exists())
            mizzRoot.mkdir();

        if (!mizzAndroid.exists())
            mizzAndroid.mkdir();

        // hiddenDirs come first, then hiddenSubDirs, so each ".data" parent exists before the
        // files tree below ".sv/.data" is made.
        for (String s: this.hiddenDirs)
        {
            File h = new File(s);
            if (!h.exists())
                h.mkdir();
        }

        for (String s : this.hiddenSubDirs)
        {
            File hh = new File(s);
            if (!hh.exists())
                hh.mkdir();
        }

        File mizzFiles = new File(mizzFilesDir);
        File mizzImages = new File(mizzImagesDir);
        File mizzVideos = new File(mizzVideosDir);
        File mizzAudios = new File(mizzAudiosDir);
        File mizzFakeImages = new File(mizzFakeImagesDir);
        File mizzFakeVideos = new File(mizzFakeVideosDir);
        File mizzFakeAudios = new File(mizzFakeAudiosDir);
        File mizzStatusSaver = new File(mizzStatusSaverDir);
        File mizzFakeStatus = new File(mizzFakeStatusDir);

        // Parent first again: mizzFiles needs ".sv/.data" from the loop above.
        if (!mizzFiles.exists()) mizzFiles.mkdir();
        if (!mizzImages.exists()) mizzImages.mkdir();
        if (!mizzVideos.exists()) mizzVideos.mkdir();
        if (!mizzAudios.exists()) mizzAudios.mkdir();
        if (!mizzFakeImages.exists()) mizzFakeImages.mkdir();
        if (!mizzFakeVideos.exists()) mizzFakeVideos.mkdir();
        if (!mizzFakeAudios.exists()) mizzFakeAudios.mkdir();
        if (!mizzStatusSaver.exists()) mizzStatusSaver.mkdir();
        if (!mizzFakeStatus.exists()) mizzFakeStatus.mkdir();
    }

    public String getAudiosDir()
    {
        return this.audiosDir;
    }

    public String getMizzAudiosDir()
    {
        return this.mizzAudiosDir;
    }

    /**
     * This class never creates this folder; the string is rebuilt from externalRoot on each call.
     */
    public String getAppAudiosDir()
    {
        return this.externalRoot + "/Android/data/wr.compassvault/.files/Audios";
    }

    public String getFakeAudiosDir()
    {
        return this.fakeAudiosDir;
    }

    public String getMizzFakeAudiosDir()
    {
        return this.mizzFakeAudiosDir;
    }

    public String getAppFakeAudiosDir()
    {
        return this.externalRoot + "/Android/data/wr.compassvault/.files/FakeAudios";
    }

    public String getFakeImagesDir()
    {
        return this.fakeImagesDir;
    }

    public String getMizzFakeImagesDir()
    {
        return this.mizzFakeImagesDir;
    }

    public String getAppFakeImagesDir()
    {
        return this.externalRoot + "/Android/data/wr.compassvault/.files/FakeImages";
    }

    public String getFakeVideosDir()
    {
        return this.fakeVideosDir;
    }

    public String getMizzFakeVideosDir()
    {
        return this.mizzFakeVideosDir;
    }

    public String getAppFakeVideosDir()
    {
        return this.externalRoot + "/Android/data/wr.compassvault/.files/FakeVideos";
    }

    public String getImagesDir()
    {
        return this.imagesDir;
    }

    public String getMizzImagesDir()
    {
        return this.mizzImagesDir;
    }

    public String getAppImagesDir()
    {
        return this.externalRoot + "/Android/data/wr.compassvault/.files/Images";
    }

    /**
     * The older-layout getters return their paths even when that tree was never created, as when
     * only the newer root exists.
     */
    public String getStatusSaverDir()
    {
        return this.statusSaverDir;
    }

    public String getMizzStatusSaverDir()
    {
        return this.mizzStatusSaverDir;
    }

    public String getFakeStatusDir()
    {
        return this.fakeStatusDir;
    }

    public String getMizzFakeStatusDir()
    {
        return this.mizzFakeStatusDir;
    }

    public String getVideosDir()
    {
        return this.videosDir;
    }

    public String getMizzVideosDir()
    {
        return this.mizzVideosDir;
    }

    public String getAppVideosDir()
    {
        return this.externalRoot + "/Android/data/wr.compassvault/.files/Videos";
    }
}
