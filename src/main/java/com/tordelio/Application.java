/*
 * Application subclass that keeps a static reference to itself, set in onCreate, and three static
 * flags shared across the app. It also offers helpers: a check over several permissions at once,
 * writing small text files into an app-named folder in internal or external storage, and starting
 * a new thread.
 */
package com.tordelio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.tordelio.pro.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Application extends android.app.Application {

    public static boolean isOpenConnect;
    public static boolean isConnected;
    public static boolean isConnectAttempted;
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this assignment has run.
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Returns true only when every permission passed is granted; with none passed it returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void writeCredentialsFile(String userName, String password) {
        // One line holding the user name, "~~" and the password, e.g. "8765~~8765".
        writeFile(getFilesDir(), "cred.txt", userName + "~~" + password);
    }

    public void writeUDIDToSDFile(String udid) {
        writeFile(Environment.getExternalStorageDirectory(), "udid.txt", udid);
    }

    private void writeFile(File root, String fileName, String text) {
        // The folder is named by the app string resource; if it cannot be made, the write throws
        // an IOException, which is only printed.
        File myDir = new File(root, getString(R.string.app));
        myDir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(myDir, fileName))) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }
}
