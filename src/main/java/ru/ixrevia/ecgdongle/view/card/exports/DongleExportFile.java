/*
 * A file entry for an export that also carries the chosen export format, with the file name and
 * extension both taken from that format. It can be passed through a Parcel or copied from another
 * entry.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ixrevia.common.storage.ExportFile;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;

public class DongleExportFile extends ExportFile {

	public final ExportFormat format;

	public DongleExportFile(ResearchStorage research, PatientInfo patient, ExportFormat format, boolean archive) {
		super(format.fileName(research, patient), format.getExtension(), archive);
		this.format = format;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The format goes after the base fields as one signed byte holding its ordinal, so the
		// Parcel constructor must read it at the same position, and ordinals have to stay within
		// 0..127.
		dest.writeByte((byte) format.ordinal());
	}

	public DongleExportFile(Parcel in) {
		super(in);
		// This looks the format up by ordinal, so reordering the ExportFormat constants changes
		// which format a previously written Parcel restores to.
		format = ExportFormat.values()[in.readByte()];
	}

	public DongleExportFile(DongleExportFile other) {
		super(other);
		this.format = other.format;
	}

	public static final Parcelable.Creator<DongleExportFile> CREATOR = new Parcelable.Creator<DongleExportFile>() {
		@Override
		public DongleExportFile createFromParcel(Parcel source) {
			return new DongleExportFile(source);
		}
		
		@Override
		public DongleExportFile[] newArray(int cnt) {
			return new DongleExportFile[cnt];
		}
	};
}
