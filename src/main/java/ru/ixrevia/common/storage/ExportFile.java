/*
 * Describes where an export is written and whether it is wrapped as a single-entry zip, and
 * carries that description between Android components as a Parcelable. The private constructor
 * derives the on-disk name from base name and extension, or from base name plus .zip with the
 * extension moved into the entry name. makeUnique then appends a counter until the name is free,
 * and openOutputStream opens the result for writing. Parceling writes the flag, names and paths in
 * a fixed order that the Parcel constructor reads back in the same order.
 */
package ru.ixrevia.common.storage;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportFile implements Parcelable
{
	private String baseName;
	private String entryName;
	private String extension;
	private boolean zipped;
	private File directory;
	private File file;

	public ExportFile(String baseName, String extension, boolean zipped)
	{
		// The public constructor always places the file in the root of external storage.
		this(Environment.getExternalStorageDirectory(),
				baseName, extension, zipped);
	}

	public boolean exists()
	{
		return file.exists();
	}

	/**
	 * Tries base_1, base_2 and so on until no file exists, e.g. report.zip and report_1.zip both
	 * taken gives report_2.zip; the zip entry name keeps the base name without the counter.
	 */
	public void makeUnique()
	{
		int c = 0;
		String ext = zipped ? "zip" : extension;
		while (file.exists())
			file = new File(directory,
					String.format(Locale.US, "%s_%d.%s", baseName, ++c, ext)
			);
	}

	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	public String getPath()
	{
		return file.getPath();
	}

	public File getFile()
	{
		return file;
	}

	public OutputStream openOutputStream() throws IOException
	{
		if (zipped) {
			OutputStream os = new FileOutputStream(file);
			ZipOutputStream zos = new ZipOutputStream(os);
			// The caller's writes go into this one entry, and closing the returned stream finishes
			// the zip.
			zos.putNextEntry(new ZipEntry(entryName));

			return zos;
		}
		else
			return new FileOutputStream(file);
	}

	private ExportFile(File dir, String baseName, String ext, boolean zipped)
	{
		directory = dir;
		this.baseName = baseName;
		this.extension = ext;
		this.zipped = zipped;

		// For zipped output the disk file is base.zip and the entry inside it is base.ext, e.g.
		// ecg.zip holding ecg.edf; entryName stays null when not zipped.
		if (zipped) {
			file = new File(dir, baseName + ".zip");
			entryName = baseName + "." + ext;
		} else {
			file = new File(dir, baseName + "." + ext);
		}
	}

	/*
	 * Parcelable
	 */

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order here must match the read order in ExportFile(Parcel); entryName may be
		// null, which writeString accepts.
		dest.writeByte((byte) (zipped ? 1 : 0));
		dest.writeString(entryName);
		dest.writeString(baseName);
		dest.writeString(extension);
		dest.writeString(directory.getPath());
		dest.writeString(file.getPath());
	}

	protected ExportFile(Parcel in)
	{
		zipped = in.readByte() != 0;
		entryName = in.readString();
		baseName = in.readString();
		extension = in.readString();
		directory = new File(in.readString());
		file = new File(in.readString());
	}

	public static final Parcelable.Creator<ExportFile> CREATOR = new Parcelable.Creator<ExportFile>()
	{
		@Override
		public ExportFile createFromParcel(Parcel source)
		{
			return new ExportFile(source);
		}

		@Override
		public ExportFile[] newArray(int size)
		{
			return new ExportFile[size];
		}
	};

	/**
	 * Copies field references, so both instances share the same File objects, but makeUnique on
	 * one replaces only its own file field.
	 */
	public ExportFile(ExportFile file)
	{
		this.zipped = file.zipped;
		this.entryName = file.entryName;
		this.baseName = file.baseName;
		this.extension = file.extension;
		this.directory = file.directory;
		this.file = file.file;
	}
}
