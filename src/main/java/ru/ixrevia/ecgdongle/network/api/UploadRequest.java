/*
 * Uploads one ECG recording, plus an optional photo, as a multipart POST whose first part is a
 * JSON header describing the patient, the files and the recording device. buildRequest fills the
 * inherited body through addCommonFields, which calls buildPersonal, buildFiles and the smaller
 * builders, then appends the file parts. isResponseOk accepts a reply only on HTTP 200 with a
 * non-empty requestId, a cost and a clientid. parseResponse then pairs a Payment with the same
 * PatientInfo instance, whose pushToken may have been replaced while the header was built.
 */
package ru.ixrevia.ecgdongle.network.api;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChannelState;
import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.model.Country;
import ru.ixrevia.common.model.Payment;
import ru.ixrevia.common.model.Profile;
import ru.ixrevia.common.model.RecordFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.AppConfig;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.fcm.FcmTokenManager;
import ru.ixrevia.ecgdongle.fcm.TokensDontMatchException;
import ru.ixrevia.ecgdongle.model.Disease;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.Posture;
import ru.ixrevia.ecgdongle.model.UploadTarget;
import ru.ixrevia.ecgdongle.network.HttpClientProvider;
import ru.ixrevia.ecgdongle.network.base.HttpMethod;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.device.DeviceInfo;

public class UploadRequest extends ApiRequest<Pair<Payment, PatientInfo>> {
	final File photoFile;
	final android.content.Context appContext;

	final File ecgFile;
	final Location location;
	final ChannelState device;
	final PatientInfo patient;
	final Research settings;

	/**
	 * The sendTo key is always sent; the array stays empty when uploadTargets is null or lacks
	 * MedArchive.
	 */
	private JSONArray buildSendTo(PatientInfo patient) {
		JSONArray array = new JSONArray();
		if (patient.uploadTargets != null && patient.uploadTargets.contains(UploadTarget.MedArchive)) {
			array.put("Med@rchive");
		}
		return array;
	}
	/**
	 * weightUnit and ageUnit are read without null checks, so both must be set before the request
	 * is built.
	 */
	private JSONObject buildUnits() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("weight", patient.weightUnit.getSymbol());
		object.put("age", patient.ageUnit.getUnitName());
		return object;
	}

	/**
	 * processing_center is left out when no country is chosen, giving an empty preferences object.
	 */
	private JSONObject buildPreferences() throws JSONException {
		JSONObject object = new JSONObject();
		Country country = patient.country;
		if(country != null) {
			object.put("processing_center", country.getCode());
		}
		return object;
	}

	public UploadRequest(Context context,
						 Research settings,
						 PatientInfo patient,
						 File photoFile,
						 Location location)
	{
		super(HttpClientProvider.getInstance().client, "request", HttpMethod.Post);
		this.appContext = context.getApplicationContext();
		this.photoFile = photoFile;
		this.patient = patient;
		// The ECG file comes from the research's first event, which must be a RecordFile or the
		// cast fails here.
		this.ecgFile = new File(((RecordFile) settings.getEvents().get(0)).getFilePath());
		this.location = location;
		this.settings = settings;
		// buildFiles reads this state's device info, and addCommonFields sends its discarded flag
		// as demo.
		this.device = settings.loadConfig(context);
	}

	JSONObject addCommonFields(JSONObject params) throws JSONException {
		// When autoConnect is on, the current push token is fetched first; if it is non-null and
		// differs from the stored one, the mismatch is logged and reported, and the patient is
		// updated in place so the device section and the returned pair carry the new token.
		if (AppConfig.autoConnect) {
			long started = System.currentTimeMillis();
			String newToken = FcmTokenManager.getInstance().getToken(appContext);
			Log.d("time", String.format("time to update token: %d", System.currentTimeMillis() - started));
			if (newToken != null && !newToken.equals(patient.pushToken)) {
				TokensDontMatchException mismatch = new TokensDontMatchException(patient.pushToken,
						newToken, FcmTokenManager.getTokenStatus(appContext));
				mismatch.logMismatch();
				CrashReporter.recordException(mismatch, mismatch.toMap());
				patient.pushToken = newToken;
			}
		}
		params.put("personal", buildPersonal());
		params.put("files", buildFiles());
		// Must follow the token refresh above, because it reads patient.pushToken.
		params.put("device", deviceJson(patient.pushToken, true));
		params.put("demo", device.isDiscarded());
		params.put("sendTo", buildSendTo(patient));
		// The optional string fields are sent only when non-null and non-empty; measurementId only
		// has to be non-null.
		if (patient.clientId  != null && patient.clientId .length() > 0) {
			params.put("clientid", patient.clientId);
		}

		if (settings.getLabel() != null) {
			params.put("measurementId", settings.getLabel());
		}
		if (patient.promo != null && patient.promo.length() > 0) {
			params.put("promocode", patient.promo);
		}
		if (patient.doctorId != null && patient.doctorId.length() > 0) {
			params.put("doctorid", patient.doctorId);
		}
		return params;
	}

	JSONObject buildPersonal() throws JSONException {
		JSONObject personal = new JSONObject();

		personal.put("units", buildUnits());
		personal.put("age", patient.age);
		personal.put("weight", patient.weight);
		// A height of zero or less is sent as the string "1" instead of a number.
		if (patient.height > 0) {
			personal.put("height", patient.height);
		} else {
			personal.put("height", "1");
		}
		// Any gender other than Male, including null, is sent as female.
		personal.put("sex", patient.gender == Profile.Gender.Male ? "male" : "female");
		if (patient.posture != null) {
			personal.put("body_position", stanceName(patient.posture));
		}
		personal.put("pacemaker", buildPacemaker());
		if (patient.note != null)
			personal.put("description", patient.note);
		else
			personal.put("description", "");
		personal.put("email", patient.email);
		// locale must be non-null; any language other than "ru" maps to EN.
		if ("ru".equals(patient.locale.getLanguage())) {
			personal.put("language", "RU");
		} else {
			personal.put("language", "EN");
		}
		if (patient.breed != null) {
			personal.put("breed", patient.breed);
		}
		if (patient.medicationsTaken != null) {
			personal.put("medicationsTaken", patient.medicationsTaken);
		}
		if (patient.prevDiagnoses != null) {
			personal.put("prevDiagnoses", patient.prevDiagnoses);
		}
		if(patient.name != null && patient.name.length() > 0) {
			personal.put("name", patient.name);
		}
		if(patient.ownerSurname != null && patient.ownerSurname.length() > 0) {
			personal.put("owner", patient.ownerSurname);
		}
		personal.put("position", locationJson(location, appContext));

		personal.put("preferences", buildPreferences());
		if (patient.diseases != null) {
			personal.put("diseases", Disease.toJsonArray(patient.diseases));
		}
		if (PetNetConfig.instance.isBioTypeEnabled()) {
			personal.put("bioType", patient.bioType);
		}
		return personal;
	}


	/**
	 * A body that is not a JSON object is rethrown unchecked through sneakyThrow, since this
	 * override cannot declare JSONException.
	 */
	@Override
	protected Pair<Payment, PatientInfo> parseResponse(String data, int code) {
		try {
			Payment payment = new Payment(new JSONObject(data));
			return new Pair<>(payment, patient);
		} catch (JSONException e) {
			throw UploadRequest.<RuntimeException>sneakyThrow(e);
		}
	}

	@Override
	protected Request buildRequest()  {
		try {
			// Fills the inherited body in place, and put overwrites keys, so a repeated call
			// replaces values. A JSONException is only logged, and the request goes on with the
			// fields added before it.
			addCommonFields(body);
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "createRequest: ", e);
		}
		MultipartBody.Builder builder = new MultipartBody.Builder()
			.setType(MultipartBody.FORM);
		// The header goes first, under the part name data_header; each file part uses its file
		// name as both the part name and the filename.
		builder.addFormDataPart("data_header", body.toString());

		MediaType octetMediaType = MediaType.parse("application/octet-stream");
		RequestBody ecgBody = RequestBody.create(octetMediaType, ecgFile);
		builder.addFormDataPart(ecgFile.getName(), ecgFile.getName(), ecgBody);

		if(photoFile != null) {
			// The photo's MIME type is guessed from its extension, falling back to
			// application/octet-stream when unknown.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(photoFile.getAbsolutePath()));
			RequestBody fileBody = RequestBody.create(
				mimeType != null ? MediaType.parse(mimeType) : octetMediaType, photoFile);
			builder.addFormDataPart(photoFile.getName(), photoFile.getName(), fileBody);
		}
		return new Request.Builder()
			.url(url + "request")
			.post(builder.build())
			.build();
	}

	@Override
	protected boolean isResponseOk(String data, int code) {
		// Example: 200 with {"requestId":"","cost":1,"clientid":"x"} fails because requestId is
		// empty; a missing key or an unparsable body also gives false.
		if (code != 200) {
			return false;
		}
		try {
			JSONObject response = new JSONObject(data);
			return response.optString("requestId", "").length() > 0
				&& response.has("cost") && response.has("clientid");
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "isResponseOk: ", e);
			return false;
		}
	}

	@Override
	protected Exception parseError(String data, int code) {
		// An unparsable body is rethrown unchecked; a JSON body without an error string gives a
		// WebRequestException with the message "error".
		JSONObject response = null;
		try {
			response = new JSONObject(data);
		} catch (JSONException e) {
			throw UploadRequest.<RuntimeException>sneakyThrow(e);
		}
		try {
			return new WebRequestException(response.getString("error"));
		} catch (JSONException e) {
			e.printStackTrace();
			return new WebRequestException("error");
		}
	}

	/**
	 * Maps the three known postures to their wire names; any other constant throws
	 * IllegalArgumentException out of buildPersonal.
	 */
	String stanceName(Posture stay) {
		switch (stay) {
			case Stay: return "stay";
			case Sit: return "sit";
			case Lay: return "lay";
			default: throw new IllegalArgumentException("not supported stance: " + stay.name());
		}
	}

	/**
	 * The ECG entry always comes first; the optional photo entry uses the same file name as its
	 * multipart part in buildRequest.
	 */
	JSONArray buildFiles() throws JSONException {
		JSONArray files = new JSONArray();

		JSONObject item = new JSONObject();
		item.put("filename", ecgFile.getName());
		item.put("format", "mit-bih");
		item.put("type", "ecg");

		DeviceInfo info = device.getDeviceInfo();
		item.put("source", PetNetConfig.instance.getDeviceName(info));
		item.put("serialnum", info.getAddress());
		files.put(item);

		if(photoFile != null) {
			JSONObject photo = new JSONObject();
			photo.put("filename", photoFile.getName());
			photo.put("format", "image");
			photo.put("type", "chromotest");
			photo.put("source", "");
			files.put(photo);
		}
		return files;
	}

	/**
	 * installed is true whenever pacemaker is non-null, and type is empty when none is set.
	 */
	JSONObject buildPacemaker() throws JSONException {
		JSONObject pacemaker = new JSONObject();
		pacemaker.put("installed", patient.pacemaker != null);
		pacemaker.put("type", patient.pacemaker != null ? patient.pacemaker : "");
		return pacemaker;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so no throws clause is needed, and
		// the erased cast lets the original checked exception propagate unchanged.
		throw (T) thrown;
	}
}
