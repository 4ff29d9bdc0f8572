/*
 * Holds per-channel recording state for one device: one ChannelBuffer per lead, parallel flag and
 * timestamp arrays, the selected lead, a retry count, discard and trigger flags, and an optional
 * filter. It is either built fresh from a DeviceInfo's channel spec or restored from the JSON that
 * toJson writes, and restored records which of the two happened. The ChannelProcessor from the
 * spec's settings maps a Lead to leadIndex. getLeadDelay and getLeadPeriod then use leadIndex to
 * pick a buffer.
 */
package app.channel;

import app.dongle.signal.FloatSignal;
import app.dongle.signal.Lead;
import app.dongle.signal.Signal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.device.ChannelBuffer;
import ru.ixrevia.transport.device.DeviceInfo;
import ru.ixrevia.transport.device.DeviceStatus;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.Filterable;

public class ChannelState {

    /**
     * Stays -1 until setLead runs; while no lead is set, getLeadDelay falls back to leads[0] and
     * getLeadPeriod throws.
     */
    protected int leadIndex = -1;

    public ChannelBuffer[] leads;
    protected int position;
    protected final ChannelProcessor processor;
    /**
     * flags and timestamps run parallel to leads: entry i belongs to leads[i].
     */
    protected final int[] flags;
    protected final long[] timestamps;
    protected int retries;
    protected boolean reportTrigger = true;
    protected int timeout = 4500;
    public final boolean restored;
    protected long timestamp;
    protected boolean discarded = false;
    protected Filterable filter;

    protected Lead lead;

    protected DeviceInfo device;

    /**
     * processor must be assigned before the setLead call at the end, because setLead calls
     * processor.indexOfLead; the arrays are sized to the buffers the spec produced.
     */
    public ChannelState(DeviceInfo device) {
        leads = ChannelBuffer.createBuffers(device.getChannelSpec());
        this.device = device;
        this.processor = device.getChannelSpec().getSettings();
        this.restored = false;
        flags = new int[leads.length];
        timestamps = new long[leads.length];
        setLead(device.getChannelSpec().getSettings().getOutputLeads()[0]);
    }

    /**
     * The length of "cd" fixes the count, and "f" and "ft" need at least that many entries or
     * getInt/getLong throw JSONException. Absent optional keys keep defaults: timestamp 0, retries
     * 0, reportTrigger true, discarded false, no filter, and no lead when "a" is missing. The
     * device comes from dv, not from the "di" entry that toJson writes.
     */
    public ChannelState(JSONObject obj, DeviceInfo dv) throws JSONException {
        this.device = dv;
        DeviceStatus status = dv.getChannelSpec();
        this.processor = status.getSettings();
        JSONArray chobj = obj.getJSONArray("cd");
        JSONArray flObj = obj.getJSONArray("f");
        // timestamps are written under "ft"; fall back to "f" when absent
        JSONArray tsObj = !obj.isNull("ft") ? obj.getJSONArray("ft") : flObj;
        int count = chobj.length();
        this.flags = new int[count];
        this.timestamps = new long[count];
        for (int i = 0; i < count; i++) {
            this.flags[i] = flObj.getInt(i);
            this.timestamps[i] = tsObj.getLong(i);
        }
        restored = true;
        if (!obj.isNull("ts"))
            this.timestamp = obj.getLong("ts");
        this.retries = obj.isNull("r") ? 0 : obj.getInt("r");
        if (!obj.isNull("rt"))
            reportTrigger = obj.getBoolean("rt");
        if (!obj.isNull("a")) {
            // Lead.valueOf throws IllegalArgumentException when the stored name matches no
            // constant.
            setLead(Lead.valueOf(obj.getString("a")));
        }
        if (!obj.isNull("d"))
            discarded = obj.getBoolean("d");

        if (!obj.isNull("filter2"))
            this.filter = new FilterInfo(obj.getJSONObject("filter2"));

        this.leads = new ChannelBuffer[count];
        for (int i = 0; i < count; i++) {
            this.leads[i] = new ChannelBuffer(chobj.getJSONObject(i), status);
        }

    }

    public void setDiscarded(boolean discarded) {
        this.discarded = discarded;
    }


    public void setFilter(Filterable filter) {
        this.filter = filter;
    }

    /**
     * The data argument is not used; every flag becomes 1 and each timestamp takes the wall-clock
     * time read for that entry.
     */
    public void resetFlags(FloatSignal data) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 1;
            timestamps[i] = System.currentTimeMillis();
        }
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * Iterates by leads.length, so flags and timestamps must be at least that long; lead must
     * already be selected because lead.name() is called.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray chobj = new JSONArray();
        JSONArray flobj = new JSONArray();
        JSONArray tsobj = new JSONArray();
        for (int i = 0; i < leads.length; i++) {
            chobj.put(leads[i].toJson());
            flobj.put(flags[i]);
            tsobj.put(timestamps[i]);
        }
        obj.put("cd", chobj);
        obj.put("f", flobj);
        obj.put("ts", timestamp);
        obj.put("r", retries);
        obj.put("rt", reportTrigger);
        obj.put("ft", tsobj);
        obj.put("a", lead.name());
        obj.put("d", discarded);
        obj.put("di", device.toJson());
        // Written only when set, matching the isNull check on "filter2" when restoring.
        if (filter != null) {
            obj.put("filter2", filter.toJson());
        }
        return obj;
    }

    public int getLeadDelay() {
        if (lead == null)
            return leads[0].getBufferSize();

        return leads[leadIndex].getBufferSize();
    }

    /**
     * A fixed choice of II and III that does not depend on the processor's output leads.
     */
    public Lead[] getLeadOptions() {
        return new Lead[]{Lead.II, Lead.III};
    }

    public int getLeadIndex() {
        return leadIndex;
    }

    public Lead getLead() {
        return lead;
    }

    public int getLeadPeriod() {
        if (lead == null)
            throw new IllegalStateException("lead not selected");

        return leads[leadIndex].getPeriod();
    }

    public DeviceStatus getUnit() {
        return device.getChannelSpec();
    }

    /**
     * Linear search comparing leads by identity; returns the first matching buffer, or null when
     * none matches.
     */
    public ChannelBuffer findLead(Lead lead) {
        for (ChannelBuffer channelData : leads) {
            if (channelData.getLead() == lead) {
                return channelData;
            }
        }
        return null;
    }

    public int getLeadDelayAt(int index) {
        return leads[index].getBufferSize();
    }

    public ChannelProcessor getProcessor() {
        return processor;
    }

    public ChannelBuffer getLeadAt(int index) {
        return leads[index];
    }

    public ChannelBuffer[] getLeads() {
        return leads;
    }

    public int getLeadCount() {
        return leads.length;
    }

    /**
     * The first buffer's total size serves as the rate; getRecordLength multiplies it by the
     * signal index, e.g. index 4 with total size 500 gives 2000.
     */
    public int getSampleRate() {
        return leads[0].getTotalSize();
    }

    /**
     * Inverse of getOffsetAt: with flags[i] = 1, offset 10 gives 9 here, and getOffsetAt(i, 9)
     * returns 10.
     */
    public int getElapsed(int leadIndex, int offset) {
        return offset - flags[leadIndex];
    }

    public int getInitialOffset(Signal data) {
        return 0;
    }

    public long getRecordLength(Signal data) {
        return data.getIndex() * leads[0].getTotalSize();
    }

    public String getDeviceName() {
        return device.getAddress();
    }

    public DeviceInfo getDeviceInfo() {
        return device;
    }

    public Filterable getFilter() {
        return filter;
    }

    public long getTimestamp(int index) {
        return timestamps[index];
    }

    public Lead[] getOutputLeads() {
        return processor.getOutputLeads();
    }

    public Lead[] getInputLeads() {
        return processor.getInputLeads();
    }

    public int getOffsetAt(int index, int offset) {
        return flags[index] + offset;
    }

    public ChannelBuffer getFirstLead() {
        return leads[0];
    }

    public boolean isDiscarded() {
        return discarded;
    }

    /**
     * Keeps lead and leadIndex in step; leadIndex is whatever processor.indexOfLead returns.
     */
    public void setLead(Lead lead) {
        this.lead = lead;
        leadIndex = processor.indexOfLead(lead);
    }
}
