/*
 * Snapshots the attributes of one EGL config into immutable fields and lets them be carried across
 * process or storage boundaries. The reader constructor queries a live config. The Parcel and
 * serial-string constructors rebuild the same fields from writeToParcel and toSerialString but
 * leave eglConfig null, because only numbers are written. equals and hashCode ignore eglConfig, so
 * a rebuilt copy equals the live instance it came from whenever the decoded fields match.
 */
package com.android.grafika.gles10;

import android.nfc.FormatException;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

public class EglConfigInfo implements Parcelable {
    /**
     * Null for instances rebuilt from a Parcel or a serial string; only the reader constructor
     * holds a live handle.
     */
    public final EGLConfig eglConfig;
    public final int redSize;
    public final int greenSize;
    public final int blueSize;
    public final int alphaSize;
    public final int depthSize;
    public final int stencilSize;
    private final boolean transparent;
    /**
     * Kept as the raw attribute value; isRecordable treats any nonzero value as true.
     */
    private final int recordable;
    private final int surfaceType;
    private final int renderableType;
    private final boolean es2Supported;
    private final boolean es3Supported;

    public EglConfigInfo(ConfigAttributeReader reader, EGLConfig eglConfig) {
        this.eglConfig = eglConfig;
        this.redSize = reader.getAttribute(eglConfig, EGL10.EGL_RED_SIZE, 0);
        this.greenSize = reader.getAttribute(eglConfig, EGL10.EGL_GREEN_SIZE, 0);
        this.blueSize = reader.getAttribute(eglConfig, EGL10.EGL_BLUE_SIZE, 0);
        this.alphaSize = reader.getAttribute(eglConfig, EGL10.EGL_ALPHA_SIZE, 0);
        this.depthSize = reader.getAttribute(eglConfig, EGL10.EGL_DEPTH_SIZE, 0);
        this.stencilSize = reader.getAttribute(eglConfig, EGL10.EGL_STENCIL_SIZE, 0);
        // EGL_RECORDABLE_ANDROID
        this.recordable = reader.getAttribute(eglConfig, 0x3142, 0);
        this.surfaceType = reader.getAttribute(eglConfig, EGL10.EGL_SURFACE_TYPE, 0);
        // Any nonzero value counts as true.
        this.transparent = reader.getAttribute(eglConfig, EGL10.EGL_TRANSPARENT_TYPE, 0)
                != 0;
        this.renderableType = reader.getAttribute(eglConfig, EGL10.EGL_RENDERABLE_TYPE, 0);
        // Both flags come from the same bitmask, so a config can report both. The ES3 test runs
        // only from API 18, where EGLExt exists.
        this.es2Supported = (this.renderableType & EGL14.EGL_OPENGL_ES2_BIT) != 0;
        this.es3Supported = Build.VERSION.SDK_INT >= 18 &&
                (this.renderableType & EGLExt.EGL_OPENGL_ES3_BIT_KHR) != 0;
    }

    /**
     * Gives a compact label: an opaque RGB 8/8/8 config with 16-bit depth, no alpha or stencil,
     * GLES 2, recordable value 1 and surface type 4 gives r8g8b8a0d16s0t0v2rc1tp4.
     */
    public String toSummaryString() {
        return "r" + redSize + "g" + greenSize + "b" + blueSize + "a" + alphaSize + "d" + depthSize + "s" + stencilSize + "t" +
                (transparent? 1 : 0) + "v" + getGlesVersion() + "rc" + recordable + "tp" + surfaceType;
    }

    /**
     * Reports the highest supported version: 3 wins over 2, and 0 means neither flag is set.
     */
    public int getGlesVersion() {
        if (es3Supported) {
            return 3;
        }
        if (es2Supported) {
            return 2;
        }
        return 0;
    }

    public boolean isRecordable() {
        return recordable != 0;
    }

    /**
     * Compares every attribute field but not eglConfig, so two distinct configs with the same
     * attributes are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EglConfigInfo)) {
            return false;
        }

        EglConfigInfo that = (EglConfigInfo)o;

        if (redSize != that.redSize) {
            return false;
        }
        if (greenSize != that.greenSize) {
            return false;
        }
        if (blueSize != that.blueSize) {
            return false;
        }
        if (alphaSize != that.alphaSize) {
            return false;
        }
        if (depthSize != that.depthSize) {
            return false;
        }
        if (stencilSize != that.stencilSize) {
            return false;
        }
        if (transparent != that.transparent) {
            return false;
        }
        if (recordable != that.recordable) {
            return false;
        }
        if (surfaceType != that.surfaceType) {
            return false;
        }
        if (renderableType != that.renderableType) {
            return false;
        }
        if (es2Supported != that.es2Supported) {
            return false;
        }
        return es3Supported == that.es3Supported;
    }


    /**
     * Leading "1" is the format tag. The field order must match the String constructor. Example:
     * "1,8,8,8,0,16,0,1,2,0,4,4" parses back to transparent true and GLES 2.
     */
    public String toSerialString() {
        return "1," + redSize + "," + greenSize + "," + blueSize + "," + alphaSize + "," +
                depthSize + "," + stencilSize + "," + (transparent? 1 : 0) + "," +
                getGlesVersion() + "," + recordable + "," + renderableType + "," + surfaceType;
    }

    /**
     * Mixes the same fields that equals compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int result = redSize;
        result = 31 * result + greenSize;
        result = 31 * result + blueSize;
        result = 31 * result + alphaSize;
        result = 31 * result + depthSize;
        result = 31 * result + stencilSize;
        result = 31 * result + (transparent ? 1 : 0);
        result = 31 * result + recordable;
        result = 31 * result + surfaceType;
        result = 31 * result + renderableType;
        result = 31 * result + (es2Supported ? 1 : 0);
        result = 31 * result + (es3Supported ? 1 : 0);
        return result;
    }

    /**
     * The config handle appears only as its hashCode, or as null for rebuilt instances.
     */
    @Override
    public String toString() {
        return "EglConfigInfo{" +
                "r" + redSize +
                "g" + greenSize +
                "b" + blueSize +
                "a" + alphaSize +
                "d" + depthSize +
                "st" + stencilSize +
                "tr" + transparent +
                "rec" + recordable +
                "v" + getGlesVersion() +
                "vr" + renderableType +
                "tp=" + surfaceType +
                "cf=@" + (eglConfig == null ? "null" : eglConfig.hashCode()) +
                '}';
    }

    // writing to parcel
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly; eglConfig is not written, and
        // booleans go out as single bytes.
        dest.writeInt(redSize);
        dest.writeInt(greenSize);
        dest.writeInt(blueSize);
        dest.writeInt(alphaSize);
        dest.writeInt(depthSize);
        dest.writeInt(stencilSize);
        dest.writeByte((byte)(transparent ? 1 : 0));
        dest.writeInt(recordable);
        dest.writeInt(surfaceType);
        dest.writeInt(renderableType);
        dest.writeByte((byte)(es2Supported ? 1 : 0));
        dest.writeByte((byte)(es3Supported ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android finds this field by name to unparcel the type, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<EglConfigInfo> CREATOR =
            new Parcelable.Creator<EglConfigInfo>() {
                @Override
                public EglConfigInfo createFromParcel(Parcel in) {
                    return new EglConfigInfo(in);
                }

                @Override
                public EglConfigInfo[] newArray(int size) {
                    return new EglConfigInfo[size];
                }
            };

    /**
     * Inverse of toSerialString; it throws FormatException for a wrong tag or a malformed record.
     */
    public EglConfigInfo(String serial) throws FormatException {
        // Expects twelve comma-separated fields: the format tag, then the values that
        // toSerialString writes. Fields past the twelfth are ignored.
        String[] fields = serial.split(",");
        // The tag is checked before the try, so a wrong tag reports its own value and not
        // IllegalFormat.
        if (!"1".equals(fields[0])) {
            throw new FormatException("Unsupported version: " + fields[0]);
        }
        try {
            this.redSize = Integer.parseInt(fields[1]);
            this.greenSize = Integer.parseInt(fields[2]);
            this.blueSize = Integer.parseInt(fields[3]);
            this.alphaSize = Integer.parseInt(fields[4]);
            this.depthSize = Integer.parseInt(fields[5]);
            this.stencilSize = Integer.parseInt(fields[6]);
            // Only exactly 1 decodes as transparent; toSerialString writes only 0 or 1, so a round
            // trip keeps the value.
            this.transparent = Integer.parseInt(fields[7]) == 1;
            // Version 3 sets es3Supported, and version 2 or the ES2 bit in the renderable type
            // sets es2Supported. Otherwise both stay false, so getGlesVersion returns 0.
            int gles = Integer.parseInt(fields[8]);
            this.es2Supported = gles == 2
                    || (Integer.parseInt(fields[10]) & EGL14.EGL_OPENGL_ES2_BIT) != 0;
            this.es3Supported = gles == 3;
            this.recordable = Integer.parseInt(fields[9]);
            this.renderableType = Integer.parseInt(fields[10]);
            this.surfaceType = Integer.parseInt(fields[11]);
        } catch (Exception ex) {
            throw new FormatException("IllegalFormat", ex);
        }
        this.eglConfig = null;
    }

    /**
     * Reached only through CREATOR; any non-zero byte decodes as true.
     */
    protected EglConfigInfo(Parcel in) {
        redSize = in.readInt();
        greenSize = in.readInt();
        blueSize = in.readInt();
        alphaSize = in.readInt();
        depthSize = in.readInt();
        stencilSize = in.readInt();
        transparent = in.readByte() != 0;
        recordable = in.readInt();
        surfaceType = in.readInt();
        renderableType = in.readInt();
        es2Supported = in.readByte() != 0;
        es3Supported = in.readByte() != 0;
        eglConfig = null;
    }
}
