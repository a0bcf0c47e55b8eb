/*
 * Fetches data sets from the webservice, stores them through InternalStorage and reports back to
 * one listener. Each update method builds its own WebserviceConnection with an anonymous callback,
 * then sends a WebserviceRequest named by one of the action constants. On a response whose Result
 * is OK, the callback writes the Body array to storage, stamps the current time under a table key
 * and calls updateServiceFinished. Callers use needUpdate with the same table key and an interval
 * to decide whether a fetch is due. One call can notify the listener several times, because
 * updateNews also starts the category and department updates.
 */
package de.quataro.amedes.net;

import android.content.Context;
import android.util.Log;

import de.quataro.amedes.FragmentEducation;
import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.Settings;

import java.util.Date;

import org.json.JSONArray;

public class UpdateService {
	private static final String LOG_TAG = "UpdateService";

	/**
	 * These names double as keys for the last-update timestamps in InternalStorage. Documents use
	 * a composed key, DB_TABLE_DOCUMENTS plus "_" plus the type; for example, type 2 gives
	 * "documents_2".
	 */
	public static final String DB_TABLE_NEWS = "news";
	public static final String DB_TABLE_ANALYSIS = "analyses";
	public static final String DB_TABLE_EDUCATION = "courses";
	public static final String DB_TABLE_TEAM_EDUCATION = "courses_team";
	public static final String DB_TABLE_DOCUMENTS = "documents";
	public static final String DB_TABLE_CONTACT_LOCATIONS = "contact_locations";
	public static final String DB_TABLE_NEWS_CATEGORY = "news_categories";
	public static final String DB_TABLE_NEWS_DEPARTMENT = "news_department";

	/**
	 * Intervals are in milliseconds, because needUpdate adds them to Date.getTime().
	 */
	public static final long UPDATE_INTERVAL_NEWS = 86400000;
	/**
	 * The L makes the product long: 4 * 604800000 = 2419200000, which is above Integer.MAX_VALUE
	 * (2147483647). Int arithmetic would overflow here.
	 */
	public static final long UPDATE_INTERVAL_ANALYSIS = 4 * 604800000L;
	public static final long UPDATE_INTERVAL_EDUCATION_DOCTOR = 604800000;

	public static final long UPDATE_INTERVAL_TEAM_EDUCATION = 604800000;
	public static final long UPDATE_INTERVAL_DOCUMENTS = 604800000;
	public static final long UPDATE_INTERVAL_CONTACT_LOCATION = 604800000;

	/**
	 * These names travel as the "action" entry of the JSON body. WebserviceConnection posts every
	 * action to the same URL.
	 */
	public static final String WEBSERVICE_LOGIN = "login";
	public static final String WEBSERVICE_REGISTER = "createUser";
	public static final String WEBSERVICE_EXTERNAL_CONTACTS = "getExternalContacts";
	public static final String WEBSERVICE_RECOVER_PASSWORD = "recoverPassword";

	public static final String WEBSERVICE_NEWS_ACTION = "getNews";
	public static final String WEBSERVICE_EDUCATION_DOCTOR_ACTION = "getAdvancedEducation";
	public static final String WEBSERVICE_EDUCATION_REGISTER = "educationRegister";
	public static final String WEBSERVICE_ANALYSIS_ACTION = "getAnalysis";

	public static final String WEBSERVICE_TEAM_EDUCATION = "getAdvancedTeamEducation";
	public static final String WEBSERVICE_DOCUMENTS = "getDocuments";
	public static final String WEBSERVICE_CONTACT_LOCATIONS = "getContactLocations";
	public static final String WEBSERVICE_NEWS_CATEGORY = "getNewsCategories";
	public static final String WEBSERVICE_NEWS_DEPARTMENT = "getDepartments";

	/**
	 * One listener is shared by every request started from this instance. It is called from the
	 * connection's Handler thread, not from the thread that called an update method.
	 */
	private UpdateServiceListener listener;

	/**
	 * A request whose Result is not OK calls neither method, except in updateDocuments, which
	 * reports an error.
	 */
	public interface UpdateServiceListener {
		public void updateServiceFinished();

		public void updateServiceFinishedWithError();
	}

	public UpdateService(UpdateServiceListener listener) {
		this.listener = listener;
	}

	public static Date getLastUpdate(String type) {
		return InternalStorage.getLastUpdate(type);
	}

	/**
	 * Returns true when nothing is stored for the key, or when lastUpdate + expiredInterval lies
	 * strictly before now. Example: a last update at 1000 with interval 500 gives an expired date
	 * of 1500. At now = 1600 the result is true; at now = 1500 it is false.
	 */
	public static boolean needUpdate(String type, long expiredInterval) {
		boolean needUpdate = true;

		Date lastUpdate = getLastUpdate(type);

		// A missing timestamp counts as never updated, so needUpdate keeps its initial true.
		if (lastUpdate != null) {
			Log.d(LOG_TAG, "Expired interval: " + expiredInterval);
			Date expiredDate = new Date(lastUpdate.getTime() + expiredInterval);

			Date now = new Date();
			Log.d(LOG_TAG, "Update for type " + type + ". Last update: "
					+ lastUpdate.getTime() + ". Now: " + now.getTime()
					+ ". Expired date: " + expiredDate.getTime() + "!");

			Log.d(LOG_TAG, "Update for type " + type + ". Last update: "
					+ lastUpdate + ". Now: " + now + ". Expired date: "
					+ expiredDate + "!");

			// compareTo returns 0 when the expired date equals now, so exactly at expiry no update
			// is reported yet.
			if (expiredDate.compareTo(now) < 0) {
				needUpdate = true;
			} else {
				needUpdate = false;
			}
		}

		return needUpdate;
	}

	/**
	 * The timestamp is sent as a plain decimal string under "updateDate"; for example, 1700
	 * becomes "1700".
	 */
	public void updateNews(long timestamp) {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connection");
						// On a connection error the method returns here, so categories and
						// departments are not requested on this path.
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "News update request completed");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert new news into database
							result = response.getBodyList();
							InternalStorage.setNewsItems(result);

							// The time is stamped only after the items are stored. An exception in
							// setNewsItems therefore leaves the old timestamp in place.
							InternalStorage.setLastUpdate(new Date(), DB_TABLE_NEWS);

							listener.updateServiceFinished();
						}
						
						// These two calls run whether or not the news result was OK. Each is a
						// separate request with its own callback, so the listener can receive up
						// to three finished calls, or a mix of finished and error calls.
						updateNewsCategories();
						updateNewsDepartments();
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_NEWS_ACTION);
		request.addParameter("updateDate", String.format("%d", timestamp));

		connection.sendRequest(request);
	}

	/**
	 * Sends "updateDate" in the same decimal form as updateNews. The results are stored as doctor
	 * courses under the DB_TABLE_EDUCATION key.
	 */
	public void updateEducationDoctor(long timestamp) {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connection");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "Education doctor update request completed");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert courses into database
							result = response.getBodyList();
							// The same storage setter serves both course kinds, and the
							// EducationType argument tells doctor courses apart from team courses.
							InternalStorage.setCoursesItems(result, FragmentEducation.EducationType.DOC);

							InternalStorage.setLastUpdate(new Date(), DB_TABLE_EDUCATION);

							listener.updateServiceFinished();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_EDUCATION_DOCTOR_ACTION);
		request.addParameter("updateDate", String.format("%d", timestamp));

		connection.sendRequest(request);
	}

	/**
	 * The request carries only the action, with no date filter. The stored analyses are stamped
	 * under DB_TABLE_ANALYSIS.
	 */
	public void updateAnalysis() {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connection");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "Analysis update request completed");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							
							JSONArray result;

							// replace analyses in database
							result = response.getBodyList();
							InternalStorage.setAnalysisItems(result);

							InternalStorage.setLastUpdate(new Date(), DB_TABLE_ANALYSIS);

							listener.updateServiceFinished();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_ANALYSIS_ACTION);

		connection.sendRequest(request);
	}

	/**
	 * Works like updateEducationDoctor, but it sends the team action, tags the courses TEAM and
	 * stamps DB_TABLE_TEAM_EDUCATION.
	 */
	public void updateTeamEducation(long timestamp) {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connection");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "Team education update completed");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert team courses into database
							result = response.getBodyList();
							InternalStorage.setCoursesItems(result, FragmentEducation.EducationType.TEAM);

							InternalStorage.setLastUpdate(new Date(), DB_TABLE_TEAM_EDUCATION);

							listener.updateServiceFinished();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_TEAM_EDUCATION);
		request.addParameter("updateDate", String.format("%d", timestamp));

		connection.sendRequest(request);
	}

	/**
	 * The type is both sent to the server and folded into the timestamp key. Unlike the other
	 * update methods, a non-OK result here calls updateServiceFinishedWithError.
	 */
	public void updateDocuments(final int type) {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connecting");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "Documents update complete");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert documents into database
							result = response.getBodyList();
							InternalStorage.setDocumentsItems(result);

							// needUpdate must be called with the same composed key, for example
							// "documents_2" for type 2, or it will never see this timestamp.
							InternalStorage.setLastUpdate(new Date(), DB_TABLE_DOCUMENTS + "_" + type);

							listener.updateServiceFinished();
						} else {
							listener.updateServiceFinishedWithError();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_DOCUMENTS);
		// The int is stored unchanged and serialized as a JSON number, not as a string.
		request.addParameter("type", type);

		connection.sendRequest(request);
	}

	/**
	 * Sends only the action and stamps DB_TABLE_CONTACT_LOCATIONS after storing.
	 */
	public void updateContactLocations() {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connecting");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "Contact locations update complete");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert contact locations into database
							result = response.getBodyList();
							InternalStorage.setContactLocations(result);

							InternalStorage.setLastUpdate(new Date(), DB_TABLE_CONTACT_LOCATIONS);

							listener.updateServiceFinished();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_CONTACT_LOCATIONS);

		connection.sendRequest(request);
	}
	
	/**
	 * Also started by updateNews after every news response, so a direct call is not needed for
	 * that flow.
	 */
	public void updateNewsCategories() {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connecting");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "News categories update complete");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert news categories into database
							result = response.getBodyList();
							InternalStorage.setNewsCategories(result);

							InternalStorage.setLastUpdate(new Date(), DB_TABLE_NEWS_CATEGORY);

							listener.updateServiceFinished();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_NEWS_CATEGORY);

		connection.sendRequest(request);
	}
	
	/**
	 * Like updateNewsCategories, this is started by updateNews as well as by direct calls.
	 */
	public void updateNewsDepartments() {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connecting");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "News departments update complete");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert news departments into database
							result = response.getBodyList();
							InternalStorage.setNewsDepartments(result);

							InternalStorage.setLastUpdate(new Date(), DB_TABLE_NEWS_DEPARTMENT);

							listener.updateServiceFinished();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_NEWS_DEPARTMENT);

		connection.sendRequest(request);
	}
	
	/**
	 * Posts the zip together with the stored credentials from Settings. The context is used only
	 * to reach Settings.
	 */
	public void updateExternalContacts(String zip, final Context context) {
		WebserviceConnection connection;

		connection = new WebserviceConnection(
				new WebserviceConnection.WebserviceConnectionListener() {

					@Override
					public void connectionError() {
						Log.d(LOG_TAG, "Error while connecting");
						listener.updateServiceFinishedWithError();
					}

					@Override
					public void connectionDidLoadResponse(
							WebserviceResponse response) {
						Log.d(LOG_TAG, "External contacts update complete");
						if (response.isActionSuccessful()) {
							Log.d(LOG_TAG, "Response received. Action successful");
							JSONArray result;

							// insert external contacts into database
							result = response.getBodyList();
							// No last-update time is written for contacts, so needUpdate has no
							// key to check for them.
							InternalStorage.setContactsItems(result);

							listener.updateServiceFinished();
						}
					}

				});

		WebserviceRequest request = new WebserviceRequest(WEBSERVICE_EXTERNAL_CONTACTS);
		request.addParameter("zip", zip);
		// WebserviceRequest keeps parameters in a Hashtable, which throws NullPointerException for
		// a null value. A stored username or password must therefore exist before this call.
		request.addParameter("email", Settings.getInstance(context).getUsername());
		request.addParameter("password", Settings.getInstance(context).getPassword());

		connection.sendRequest(request);
	}
}
