/*
 * Immutable, serializable set of device parameters with a JSON round trip. toJson writes each
 * field under a one-letter key, and the JSONObject constructor reads the same keys back.
 */
package ru.ixrevia.transport.device;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceParams
	implements Serializable
{
	public final int channel;
	public final UUID uuid;
	public final int baudRate;

	public static DeviceParams createDefault()
	{
		// Zero UUID, zero channel, baud rate and frame size, with count 2.
		return new DeviceParams(new UUID(0, 0), 0, 0, 0, 2);
	}

	public static DeviceParams createWithType(int type)
	{
		// The type argument is stored in count, the last constructor parameter.
		return new DeviceParams(new UUID(0, 0), 0, 0, 0, type);
	}

	public final int frameSize;
	public final int count;

	public DeviceParams(UUID id, int channel, int baudRate, int frameSize, int count)
	{
		uuid = id;
		this.channel = channel;
		this.baudRate = baudRate;
		this.frameSize = frameSize;
		this.count = count;
	}


	public JSONObject toJson()
		throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put("u", uuid.toString());
		object.put("p", channel);
		object.put("b", baudRate);
		object.put("f", frameSize);
		object.put("c", count);
		return object;
	}

	public DeviceParams(JSONObject json)
		throws JSONException
	{
		// getString and getInt throw JSONException when a key is missing, and UUID.fromString
		// rejects a malformed id with IllegalArgumentException.
		uuid = UUID.fromString(json.getString("u"));
		channel = json.getInt("p");
		baudRate = json.getInt("b");
		frameSize = json.getInt("f");
		count = json.getInt("c");
	}
}
