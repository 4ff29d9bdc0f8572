/*
 * Describes one navigation target: a page code, flag bits inherited from Flags, an optional
 * research number and scan configuration, and a tag up to which earlier pages are removed.
 * Builders such as withFlag and withRemoveToTag change this instance and return it, so calls
 * chain. A Page travels inside an Intent as a Parcelable and can also be saved as JSON. The JSON
 * form drops mode and the removal settings, and a page carrying a scan configuration is not
 * written to JSON at all.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.flags.Flags;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;

public class Page extends Flags implements Parcelable {
    /**
     * Rebuilds pages through the Parcel constructor, which reads fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
    /**
     * Null except on pages built for a scan; when present, toJson returns null.
     */
    public final StartScanningConfig startScanningConfig;
    /**
     * Zero means no research; toJson omits it and the JSON constructor restores it as zero.
     */
    public final int researchId;
    private boolean removeToTagInclusive;
    private String removeToTag;

    /**
     * The research must be non-null because its number is read at once; forResearch uses this with
     * code 20.
     */
    protected Page(int page, Research research, StartScanningConfig config) {
        super(page);
        this.researchId = research.getNumber();
        this.startScanningConfig = config;
    }

    public Page(int page) {
        super(page);
        researchId = 0;
        startScanningConfig = null;
    }

    public Page(StartScanningConfig startScanningConfig) {
        // STICK_RESEARCH
        super(19);
        this.startScanningConfig = startScanningConfig;
        researchId = 0;
    }


    public static Page waitForUsbPage() {
        // WAIT_FOR_USB_STICK
        return new Page(18).withDefaults().withFlag(32);
    }

    /**
     * Reads the form toJson writes: "p" is the code and is required, since getInt throws without
     * it, while "f" (state) and "r" (research number) are optional. Example: {"p":20,"r":7} gives
     * a code 20 page with research 7 and state left as the Flags constructor set it; the scan
     * config is always null here.
     */
    public Page(JSONObject object) throws JSONException {
        super(object.getInt("p"));
        if (object.has("f")) {
            state = object.getInt("f");
        }
        if (object.has("r")) {
            researchId = object.getInt("r");
        } else {
            researchId = 0;
        }
        startScanningConfig = null;
    }

    /**
     * Field order must match writeToParcel step for step; any mismatch shifts every later read.
     */
    protected Page(Parcel in) {
        super(in.readInt());
        state = in.readInt();
        mode = in.readInt();
        removeToTag = in.readString();
        removeToTagInclusive = in.readByte() != 0;
        researchId = in.readInt();
        startScanningConfig = in.readParcelable(Page.class.getClassLoader());
    }

    /**
     * Throws for any code outside 18 to 24, so getTag also throws for such pages.
     */
    public static String pageTag(int page) {
        switch (page) {
            case 18:
                return "WAIT_FOR_USB_STICK";
            case 19:
                return "STICK_RESEARCH";
            case 20:
                return "SEND_STICK_RESEARCH";
            case 21:
                return "VIEW_LATEST_RESEARCH";
            case 22:
                return "PAY_WITH_GPLAY";
            case 23:
                return "INSTRUCTIONS";
            case 24:
                return "NO_DONGLE_HELP";
        }

        throw new RuntimeException("should implement tag for page " + page);
    }

    public static Page forResearch(Research r, StartScanningConfig config) {
        // SEND_STICK_RESEARCH
        return new Page(20, r, config);
    }

    public boolean isRemoveToTagInclusive() {
        return removeToTagInclusive;
    }

    public boolean shouldRemoveFragments() {
        return hasBits(256);
    }

    public Page withDefaults() {
        setBit64();
        return this;
    }

    public String getRemoveToTag() {
        return removeToTag;
    }

    public Page withFlag(int flag) {
        addBits(flag);
        return this;
    }

    /**
     * Unlike withFlag, which goes through addBits, this goes through withMode; mode is parcelled
     * but left out of toJson.
     */
    public Page withFlagSet(int flag) {
        withMode(flag);
        return this;
    }

    public Page withRemoveToTag(String removeToTag) {
        this.removeToTag = removeToTag;
        return this;
    }

    public Page withRemoveToTagInclusive(boolean removeToTagInclusive) {
        this.removeToTagInclusive = removeToTagInclusive;
        return this;
    }

    public String getTag() {
        return pageTag(code);
    }

    /**
     * Puts this page under the extra key "ecg.page", the same key fromIntent reads, on an intent
     * aimed at MainActivityEcgStick.
     */
    public Intent toIntent(Context context) {
        Intent intent = new Intent(context, MainActivityEcgStick.class);
        intent.putExtra("ecg.page", this);
        return intent;
    }

    /**
     * True only when the intent carries an equal page; a null intent or a missing extra gives
     * null, which equals never matches.
     */
    public boolean matchesIntent(Intent intent) {
        return equals(Page.fromIntent(intent));
    }

    public static Page fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        if (intent.hasExtra("ecg.page")) {
            return intent.getParcelableExtra("ecg.page");
        }

        return null;
    }

    public Page withRemoveFragments() {
        return withFlag(256);
    }

    /**
     * Returns null for pages with a scan config, which has no JSON form here. Example: a plain
     * code 23 page gives {"p":23,"f":state} with no "r" key.
     */
    public JSONObject toJson() {
        if (startScanningConfig != null) {
            return null;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("p", code);
            result.put("f", state);
            if (researchId != 0) {
                result.put("r", researchId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Compares the Flags part via super.equals, then research number and scan config; removeToTag
     * and removeToTagInclusive are ignored, so pages differing only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Page)) return false;
        if (!super.equals(o)) return false;

        Page page = (Page) o;

        if (researchId != page.researchId) return false;
        return startScanningConfig != null ? startScanningConfig.equals(page.startScanningConfig) : page.startScanningConfig == null;
    }

    /**
     * Uses only scan config and research number, which equal pages share, so their hashes agree.
     * Example: no config and research 7 gives 31*0+7 = 7.
     */
    @Override
    public int hashCode() {
        int result = startScanningConfig != null ? startScanningConfig.hashCode() : 0;
        result = 31 * result + researchId;
        return result;
    }

    @Override
    public String toString() {
        return "Page{" +
                "startScanningConfig=" + startScanningConfig +
                ", researchId=" + researchId +
                ", removeToTag='" + removeToTag + '\'' +
                ", removeToTagInclusive=" + removeToTagInclusive +
                ", page=" + code +
                ", flag=" + state +
                ", removeFragments=" + mode +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; the boolean goes as one byte,
     * 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(state);
        dest.writeInt(mode);
        dest.writeString(removeToTag);
        dest.writeByte((byte) (removeToTagInclusive ? 1 : 0));
        dest.writeInt(researchId);
        dest.writeParcelable(startScanningConfig, flags);
    }
}
