/*
 * Holds a start time and a length and converts them to and from JSON under the keys t and l.
 */
package ru.ixrevia.common.ecg.analysis;

import org.json.JSONException;
import org.json.JSONObject;

public class Interval {
	public double time;
	public double length;
	
	public Interval() {
	}
	
	/**
	 * Returns null if put throws JSONException.
	 */
	public JSONObject toJson() {
		JSONObject jsObj;
		
		try {
			jsObj = new JSONObject();
			jsObj.put("t", time);
			jsObj.put("l", length);
		}
		catch (JSONException ex) {
			jsObj = null;
		}
		
		return jsObj;
	}
	
	/**
	 * Fields stay 0 when a key is absent or null. A value that cannot be read as a number stops
	 * parsing and leaves the remaining field at 0.
	 */
	public Interval(JSONObject jsObj) {
		try {
            if (!jsObj.isNull("t")) {
                this.time = jsObj.getDouble("t");
            }
            if (!jsObj.isNull("l")) {
                this.length = jsObj.getDouble("l");
            }
        } 
		catch (JSONException e) {
        }
	}
}
