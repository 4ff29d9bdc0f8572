/*
 * Formats the EDF patient identification field from a device name and a Recording as
 * space-separated subfields: name, first letter of the gender, birth date as upper-cased
 * dd-MMM-yyyy, and a label joined from bio type, breed and name. A missing subfield becomes X, and
 * spaces inside a subfield become underscores so each stays a single token.
 */
package ru.ixrevia.common.storage.edf;

import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;

import ru.ixrevia.common.model.Recording;

public class ChannelLabel
{
	private final String label;
	private String name;
	private final Recording signal;

	public ChannelLabel(String deviceName, Recording signal)
	{
		name = deviceName;
		this.signal = signal;

		label = join(signal.getBioType(),
				signal.getBreed(), signal.getName());
	}

	/**
	 * Skips null parts and drops the trailing space; returns null when every part is null, which
	 * toString then prints as X.
	 */
	private String join(String... strings)
	{
		StringBuilder sb = new StringBuilder();

		for (String str : strings)
			if (str != null)
				sb.append(str).append(" ");

		if (sb.length() == 0)
			return null;

		return sb.substring(0, sb.length() - 1);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		if (name == null)
			sb.append("X");
		else sb.append(name.replaceAll(" ", "_"));

		sb.append(" ");

		if (signal.getGender() == null)
			sb.append("X");
		else sb.append(signal.getGender().toString().substring(0, 1));

		sb.append(" ");

		// date
		if (signal.getBirthDate() == null)
			sb.append("X");
		else sb.append(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US)
				.format(signal.getBirthDate()).toUpperCase());

		sb.append(" ");

		int rem = EdfHeader.FIELD_SIZES_A[1] - sb.length();

		// label
		if (label == null || label.length() == 0)
			sb.append("X");
		else sb.append(label.replaceAll(" ", "_"));

		return sb.toString();
	}

}
