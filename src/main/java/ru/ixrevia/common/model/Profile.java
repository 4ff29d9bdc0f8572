/*
 * Describes one user profile and owns that user's data folder, which is named after uid. A uid of
 * -1 marks the guest. getDataDirectory prefers the app's external files directory. If that is
 * unavailable, it falls back to a path built by hand under external storage, then creates a
 * uid_<n> subfolder there if needed.
 */
package ru.ixrevia.common.model;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.database.IdHolder;

public class Profile implements Serializable, IdHolder {
    int uid;
    String name;
    String nickname;
    int age;
    boolean smoker;
    boolean guest;
    int height;
    double bmi;
    Gender gender;

    /**
     * Transient, so the research list is left out when the profile is serialized.
     */
    transient List<Research> researches;

    @Override
    public void setId(int id) {
        uid = id;
    }

    @Override
    public int getId() {
        return uid;
    }

    public enum Gender{
        Male,
        Female
    }

    public Profile() {}

    public Profile(int uid) {
        this.uid = uid;
        // Only the id -1 sets guest automatically; any other id keeps false unless setGuest is
        // called.
        if(uid == -1) {
            guest = true;
        }
    }

    public String getDataDirectory(Context context) {
        File baseDir;
        try {
            baseDir = context.getExternalFilesDir(null);
            // A null result becomes an exception, so the catch below handles a null directory the
            // same way as an NPE from the call itself.
            if (baseDir == null) {
                throw new NullPointerException("external files dir unavailable");
            }
        } catch (NullPointerException npe) {
            File storage = Environment.getExternalStorageDirectory();
            baseDir = new File(storage, "Android");
            baseDir = new File(baseDir, "data");
            baseDir = new File(baseDir, context.getPackageName());
            baseDir = new File(baseDir, "files");
        }
        // Locale.US keeps the digits ASCII. For example, uid 7 gives uid_7 and the guest gives
        // uid_-1.
        File target = new File(baseDir, String.format(Locale.US, "uid_%d", uid));
        if(!target.exists()) {
            // A failed mkdirs is only logged, and the path is returned anyway, so callers must
            // cope with a folder that does not exist.
            if(!target.mkdirs()) {
                Log.e("Path", "can't create path: " + target.getPath());
            }
        }
        return target.getPath();
    }

    public int getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public Gender getGender() {
        return gender;
    }

    public double getBmi() {
        return bmi;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSmoker(boolean smoker) {
        this.smoker = smoker;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResearches(List<Research> researches) {
        this.researches = researches;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }
}
