/*
 * Formats the EDF+ recording identification field: the word Startdate, the start date as
 * upper-cased dd-MMM-yyyy, then patient code, technician and equipment, each X when absent and
 * with spaces replaced by underscores.
 */
package ru.ixrevia.common.storage.edf;

import java.util.Locale;

public class RecordingInfo
{
	private Long startDate;
	private String patientCode;
	private String technician;
	private String equipment;

	/**
	 * Returns -1 instead of null when no start date was set, so callers get a primitive long.
	 */
	public long getStartDate()
	{
		return startDate == null ? -1 : startDate;
	}

	public void setEquipment(String equipment)
	{
		this.equipment = equipment;
	}

	public void setStartDate(long startDate)
	{
		this.startDate = startDate;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("Startdate ");
		if (startDate == null)
			sb.append("X");
		else sb.append(String.format(
				Locale.US, "%td-%tb-%tY", startDate, startDate, startDate)
				.toUpperCase());

		sb.append(" ");

		if (patientCode == null)
			sb.append("X");
		else sb.append(patientCode.replaceAll(" ", "_"));

		sb.append(" ");

		if (technician == null)
			sb.append("X");
		else sb.append(technician.replaceAll(" ", "_"));

		sb.append(" ");

		if (equipment == null)
			sb.append("X");
		else sb.append(equipment.replaceAll(" ", "_"));

		return sb.toString();
	}
}
