package ru.ixrevia.common.cardiogram.gl;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.grafika.gles10.EglConfigInfo;

/**
 * The EGL config and the level of detail the cardiogram is drawn with. position is the config's
 * index in the list the view reported (GlCardiogramView.getEglConfigs()); lod is the quality index
 * 0..5 (Best, Good, Simple, Low, Special, Unknown).
 */
public class GlConfig implements Parcelable {
    public final EglConfigInfo eglConfig;
    public final int position;
    public final int lod;

    public static final Creator<GlConfig> CREATOR = new Creator<GlConfig>() {
        @Override
        public GlConfig createFromParcel(Parcel in) {
            return new GlConfig(in);
        }

        @Override
        public GlConfig[] newArray(int size) {
            return new GlConfig[size];
        }
    };

    public GlConfig(EglConfigInfo eglConfig, int position, int lod) {
        this.eglConfig = eglConfig;
        this.position = position;
        this.lod = lod;
    }

    /**
     * Reads what writeToParcel wrote, in the same order.
     */
    protected GlConfig(Parcel in) {
        eglConfig = in.readParcelable(EglConfigInfo.class.getClassLoader());
        position = in.readInt();
        lod = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(eglConfig, flags);
        dest.writeInt(position);
        dest.writeInt(lod);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
