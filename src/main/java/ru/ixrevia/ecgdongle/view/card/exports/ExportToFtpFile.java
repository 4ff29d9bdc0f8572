/*
 * An export file that also records the FTP configuration for uploading it and whether that upload
 * is pending, done or failed. Both survive a Parcel round trip. Instances are built either from
 * research and patient data or by wrapping an already exported file for a later upload, and both
 * routes start as NotUploaded.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;

public class ExportToFtpFile extends DongleExportFile {
	protected FtpConfig ftpConfig;
	/**
	 * This changes only through setUploadState and the constructors, never through the config
	 * setter.
	 */
	private UploadState uploadState;
	public enum UploadState {
		NotUploaded,
		Uploaded,
		UploadError
	}

	public ExportToFtpFile(ResearchStorage research, PatientInfo patient,
			FtpConfig config, ExportFormat format, boolean archive) {
		super(research, patient, format, archive);
		this.ftpConfig = config;
		this.uploadState = UploadState.NotUploaded;
	}

	public UploadState getUploadState() {
		return uploadState;
	}

	public void setFtpConfig(FtpConfig config) {
		this.ftpConfig = config;
	}

	public void setUploadState(UploadState state) {
		this.uploadState = state;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The config is written as a nested parcelable after every base field, and the Parcel
		// constructor reads it back in that order with FtpConfig's class loader before the upload
		// state.
		dest.writeParcelable(ftpConfig, flags);
		// As with the format, the state is stored as a signed byte ordinal, so reordering
		// UploadState changes how earlier parcels decode.
		dest.writeByte((byte) uploadState.ordinal());
	}

	public ExportToFtpFile(Parcel in) {
		super(in);
		ftpConfig = (FtpConfig) in.readParcelable(FtpConfig.class.getClassLoader());
		uploadState = UploadState.values()[in.readByte()];
	}

	/**
	 * The format and file fields are copied from the finished export, while the upload state is
	 * reset so the upload is treated as not yet done.
	 */
	public ExportToFtpFile(FtpConfig upload, DongleExportFile forUpload) {
		super(forUpload);
		this.ftpConfig = upload;
		this.uploadState = UploadState.NotUploaded;
	}

	public static final Parcelable.Creator<ExportToFtpFile> CREATOR = new Parcelable.Creator<ExportToFtpFile>() {
		@Override
		public ExportToFtpFile createFromParcel(Parcel source) {
			return new ExportToFtpFile(source);
		}

		@Override
		public ExportToFtpFile[] newArray(int cnt) {
			return new ExportToFtpFile[cnt];
		}
	};
}
