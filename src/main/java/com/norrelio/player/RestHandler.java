/*
 * Runs device REST commands on one worker thread, in the order they were added. addTask wraps a
 * command and JSON parameter in a RestTask, puts it on mRestTaskQueue and wakes run(), which takes
 * tasks one at a time and hands each to runTask. runTask maps the command to an mAdapiClient call
 * with a logHandler or nullHandler callback. logHandler stores the status code in mCallResult
 * under the task id, read once by getRESTCallResult, and may append XML to a file, PUT a report to
 * mReportServer, or requeue the task as a commit step through modifyTask. Synchronous callers wait
 * on the task object until run() marks it COMPLETED.
 */
package com.norrelio.player;

import android.content.Context;
import android.util.Log;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.file.ConfigXml;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.compat.os.BuildCompat;

import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RestHandler process all REST task one by one.
 * 
 */
public class RestHandler extends Thread {
	private static final String TAG = "RestHandler";
	private static final boolean DEBUG = false;
	private static final String POST = "POST";

	private final Context mContext;
	private final AdapiClient mAdapiClient;

	public RestHandler (Context context, AdapiClient adapiClient) {
		mContext = context;
		mAdapiClient = adapiClient;
	}

	/** For thread control */
	public boolean mQuitRun = false;

	/** For the time you want to close it */
	public void release () {
		// Setting the flag and notifying under the queue lock wakes run() from its wait so the
		// loop sees mQuitRun and exits; since run() holds this lock except inside wait(),
		// release() blocks until any running task returns.
		synchronized (mRestTaskQueue) {
			mQuitRun = true;
			mRestTaskQueue.notifyAll();
		}
	}

	/** A queue for store the REST task */
	private final Queue<RestTask> mRestTaskQueue = new ConcurrentLinkedQueue<RestTask>();
	/**
	 * Add a REST task into the queue
	 * 
	 * @param command - the URL of the REST API
	 * @param parameter - the parameter needed by REST API with JSON format
	 * @param synchronous - if this is a synchronous call 1:synchronous, 0:asynchronous
	 * @return the identify of the this call which can be used to get the result of its call
	 */
	public int addTask (String command, String parameter, int synchronous) {
		logDebug("addTask(): " + command + "[" + parameter + "] (" + (synchronous == 1 ? "" : "a") + "synchronous)");
		RestTask task = new RestTask(command, parameter);
		int id = task.getId();
		// run() holds this lock except while waiting, so adding a task blocks while another task
		// is being run.
		synchronized (mRestTaskQueue) {
			mRestTaskQueue.add(task);
			mRestTaskQueue.notifyAll();
		}
		// The 60-second timeout only rechecks the status and interrupts are ignored, so the loop
		// ends only at COMPLETED; a task requeued as PENDING keeps the caller waiting through its
		// second run.
		if (synchronous == 1) {
			synchronized (task) {
				while (task.getStatus() != TaskStatus.COMPLETED) {
					try {
						task.wait(60000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		// The id is returned for asynchronous calls as well, so the caller can later read the
		// outcome with getRESTCallResult.
		return id;
	}

	/**
	 * modify the REST task which has been added, used especially for the commitConfig
	 * 
	 * @param task - the origin REST task added into the queue
	 * @param command - the URL of the REST API
	 * @param parameter - the parameter needed by REST API with JSON format
	 */
	private void modifyTask (RestTask task, String command, String parameter) {
		if (task == null)
			return;
		logDebug("modifyTask(): " + task.getCommand() + " -> " + command);
		task.setCommand(command);
		task.setParameter(parameter);
		// PENDING tells run() not to mark the task COMPLETED, and the task keeps its id, so a
		// synchronous caller waits for the requeued command and its result replaces the first one.
		task.setStatus(TaskStatus.PENDING);
		synchronized (mRestTaskQueue) {
			mRestTaskQueue.add(task);
			mRestTaskQueue.notifyAll();
		}
	}

	/**
	 * Run a REST task
	 * 
	 * @param task - a REST task added into the queue
	 */
	public void runTask (RestTask task) {
		logInfo("runTask(): " + task.getCommand() + "[" + task.getParameter() + "]");
		try {
			boolean backupCommand = false;
			// A leading '-' marks a restore command: the dash is stripped, and for
			// /v2/hardware/display the previous display parameter is resent instead of the given
			// one.
			if (task.getCommand().startsWith("-")) {
				backupCommand = true;
				task.setCommand(task.getCommand().substring(1));
			}
			// Without an access token the task is dropped; no result is stored, so
			// getRESTCallResult returns -1 for it.
			if (mAdapiClient.getAccessToken() == null) {
				logInfo("Rest login failed");
				return;
			}
			// The ?get form reads status; the task parameter is not sent but is used by logHandler
			// as the path of the file the status is appended to.
			if (task.getCommand().equals("/v2/hardware/display?get")) {
				mAdapiClient.start("/v2/hardware/display", "{\"id\":0}",
						"GET", new logHandler(task, "displayStatus", this));
			} else if (task.getCommand().equals("/v2/task/exportConfiguration")) {
				// The response is appended as XML to the file named by the task parameter.
				mAdapiClient.start("/v2/task/exportConfiguration", "", POST,
						new logHandler(task, "userPref", this));
			} else if (task.getCommand().equals("/v2/hardware/display")) {
				// mDisplayModes holds sent display parameters, newest on top. Example: after A
				// then B are set, a restore pops B and resends A; a second restore pops A and, the
				// stack now empty, sends the power-on default.
				if (backupCommand) {
					if (!mDisplayModes.empty())
						mDisplayModes.pop();
					if (mDisplayModes.empty())
						task.setParameter("{\"id\":0,\"power\":\"on\"}");
					else
						task.setParameter(mDisplayModes.peek());
				} else {
					mDisplayModes.push(task.getParameter());
				}
				// An empty parameter is still pushed on the stack but is not sent.
				if (task.getParameter().length() > 0) mAdapiClient.start(task.getCommand(),
						task.getParameter(), POST, new nullHandler(task));
			} else if (task.getCommand().equals("/v2/hardware/light")) {
				mAdapiClient.start(task.getCommand(), task.getParameter(), POST,
						new nullHandler(task));
			} else if (task.getCommand().equals("/v2/app/switch")) {
				mAdapiClient.start(task.getCommand(), task.getParameter(), POST,
						new nullHandler(task));
			} else if (task.getCommand().equals("::reboot::")) {
				mAdapiClient.start("/v2/task/reboot", "{}", POST, new nullHandler(task));
			} else if (task.getCommand().equals("::powerOff::")) {
				mAdapiClient.start("/v2/task/powerOff", "{}", POST, new nullHandler(task));
			} else if (task.getCommand().equals("::importConfiguration::")) {
				try {
					// The parameter is a local file path; if ConfigXml.parse gives null an empty
					// body is posted. The response goes to requestCommitConfig, which requeues
					// this task as ::commitConfiguration::.
					ConfigXml config = ConfigXml.parse(new URL("file://" + task.getParameter()));
					mAdapiClient.start("/v2/task/importConfiguration", config != null ? config.getUserPrefJSON().toString()
							: "", POST, new logHandler(task, "importConfiguration", this));
				} catch (MalformedURLException e) {
					logInfo("Malformed URL(file://" + task.getParameter() + ")");
				}
			} else if (task.getCommand().equals("::commitConfiguration::")) {
				mAdapiClient.start("/v2/task/commitConfiguration", task.getParameter(), POST,
						new logHandler(task, "commitConfiguration", this));
			} else if (task.getCommand().equals("::updateHardwareSettings::")) {
				// The response becomes a hardware report PUT to mReportServer, so
				// ::setReportServer:: must run first or the report is skipped.
				mAdapiClient.start("/v2/hardware/display", task.getParameter(), POST,
						new logHandler(task, "hardwareSettingsTask", this));
			} else if (task.getCommand().equals("::setReportServer::")) {
				// No REST call is made; the URL is kept for later reports, and any user:password
				// part in it becomes HTTP credentials.
				mReportServer = task.getParameter();
			}
		} catch (AdapiContext.GrantTypeNotResolvedException excp) {
			logInfo("Rest login failed (" + excp.toString() + ")");
		}
	}

	/**
	 * Get the call result by id
	 * 
	 * @param id - the identify of the call
	 */
	public int getRESTCallResult (int id) {
		// Only logHandler callbacks store results: the HTTP status on success, -1 on error. The
		// entry is removed when read, so a second call for the same id, or an unknown id, returns
		// -1.
		int rst = -1;
		Object obj = mCallResult.get(id);
		if (obj != null) {
			rst = ((Integer) obj).intValue();
			mCallResult.remove(id);
		}
		return rst;
	}

	/**
	 * Thread routine define
	 */
	@Override
	public void run () {
		// The queue lock is held for the whole loop and released only inside wait(), which the
		// notifyAll in addTask, modifyTask and release wakes.
		synchronized (mRestTaskQueue) {
			while (!mQuitRun) {
				RestTask task = mRestTaskQueue.poll();
				if (task == null) {
					try {
						// With no task, the one-hour wait only leads to a recheck of mQuitRun.
						mRestTaskQueue.wait(1 * 60 * 60 * 1000);
					} catch (InterruptedException e) {

					}
					continue;
				} else {
					// Running under the task monitor means a synchronous addTask caller sees the
					// status only after run() has finished updating it; notifyAll then wakes that
					// caller.
					synchronized (task) {
						task.setStatus(TaskStatus.NEW);
						runTask(task);
						// A task requeued by modifyTask during this run is left PENDING so its
						// waiter keeps waiting.
						if (task.getStatus() != TaskStatus.PENDING) task.setStatus(TaskStatus.COMPLETED);
						task.notifyAll();
					}
				}
			}
		}
	}

	/** A stack for recording the command of displays */
	private final Stack<String> mDisplayModes = new Stack<String>();
	/** the report server */
	private String mReportServer = null;

	/**
	 * Both log helpers print nothing while DEBUG is false.
	 */
	private static void logDebug (String msg) {
		if (DEBUG) Log.d(TAG, msg);
	}

	private static void logInfo (String msg) {
		if (DEBUG) Log.i(TAG, msg);
	}

	/** A map for temporary storing result of REST call */
	private final Map<Integer, Integer> mCallResult = new ConcurrentHashMap<Integer, Integer>();
	/** the last id given to a REST task */
	private static final AtomicInteger gLastTaskId = new AtomicInteger();

	private enum TaskStatus {
		NEW, PENDING, COMPLETED
	};

	/**
	 * Command, parameter and status are mutable so a task can be rewritten and requeued; the id
	 * comes from the static gLastTaskId, starting at 1, and never changes.
	 */
	private class RestTask {
		/** unique id of this REST call, be used to get the result of the REST call */
		private final int mId = gLastTaskId.incrementAndGet();
		/** command of REST call */
		private String mCommand;
		/** parameter of REST call */
		private String mParameter;
		/** status of REST call */
		private TaskStatus mStatus = TaskStatus.NEW;

		public RestTask (String command, String parameter) {
			mCommand = command;
			mParameter = parameter;
		}

		public int getId () {
			return mId;
		}

		public String getCommand () {
			return mCommand;
		}

		public void setCommand (String command) {
			mCommand = command;
		}

		public String getParameter () {
			return mParameter;
		}

		public void setParameter (String parameter) {
			mParameter = parameter;
		}

		public TaskStatus getStatus () {
			return mStatus;
		}

		public void setStatus (TaskStatus status) {
			mStatus = status;
		}
	}

	/**
	 * mType selects what is done with a successful response; success or failure is recorded in
	 * mCallResult under the task id.
	 */
	private class logHandler implements RESTApiCallbackInterface {

		public logHandler (RestTask task, String type, RestHandler rest) {
			mTask = task;
			mType = type;
			mRest = rest;
		}

		@Override
		public void onSuccess (int statusCode, String content) {
			logInfo("Rest(" + mTask.mId + ") API Succeed(" + statusCode + "):" + content);
			mCallResult.put(mTask.mId, statusCode);
			if ("displayStatus".equals(mType))
				logDisplayStatus(content);
			else if ("userPref".endsWith(mType))
				logUserPref(content);
			else if ("hardwareSettingsTask".equals(mType))
				updateHardwareSettings(content);
			else if ("importConfiguration".equals(mType))
				requestCommitConfig(content);
			else if ("commitConfiguration".equals(mType)) handleCommitConfig(content);
		}

		@Override
		public void onError (int statusCode, String content) {
			logInfo("Rest(" + mTask.mId + ") API Fail(" + statusCode + "):" + content);
			mCallResult.put(mTask.mId, -1);
		}

		private void handleCommitConfig (String content) {

		}

		/**
		 * Replaces the five XML special characters with entities, e.g. a<b&"c" becomes
		 * a&lt;b&amp;&quot;c&quot;.
		 */
		private String xmlEscape (String str) {
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < str.length(); i++) {
				switch (str.charAt(i)) {
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(str.charAt(i));
					break;
				}
			}
			return sb.toString();
		}

		/**
		 * Takes element index of a JSON array and writes one prop line per key except id; a
		 * temperatures array expands to indexed entries, e.g.
		 * {"id":0,"power":"on","temperatures":[40,41]} gives power=on, temperatures[0]=40,
		 * temperatures[1]=41. Key order follows the JSONObject iterator.
		 */
		private String jsonDisplay2xml (String json, int index) {
			StringBuffer xml = new StringBuffer(64);
			try {
				JSONArray jsonInfo = new JSONArray(json);
				json = null;
				JSONObject display = jsonInfo.getJSONObject(index);
				jsonInfo = null;
				for (Iterator<?> iter = display.keys(); iter.hasNext();) {
					String key = (String)iter.next();
					if ("temperatures".equals(key)) {
						JSONArray temps = display.getJSONArray(key);
						for (int i = 0; i < temps.length(); i++) {
							xml.append("<prop name=\"");
							xml.append(xmlEscape(key));
							xml.append('[');
							xml.append(i);
							xml.append("]\" value=\"");
							xml.append(xmlEscape(temps.getString(i)));
							xml.append("\"/>\n");
						}
						continue;
					}
					// filter 'id'
					if ("id".equals(key)) continue;
					xml.append("<prop name=\"" + xmlEscape(key) + "\" value=\""
							+ xmlEscape(display.getString(key)) + "\"/>\n");
				}
			} catch (JSONException e) {
				logInfo("JSONException:" + e.toString());
				// A parse error yields an empty string rather than partial XML.
				xml.delete(0, xml.length());
			}
			return xml.toString();
		}

		/**
		 * Expects {"userPref":[{"name":...,"value":...}]}; a null value is written as an empty
		 * string.
		 */
		private String jsonUserPref2xml (String json) {
			StringBuffer xml = new StringBuffer(64);
			try {
				JSONObject userPref = new JSONObject(json);
				json = null;
				JSONArray array = userPref.getJSONArray("userPref");
				userPref = null;
				for (int i = 0; i < array.length(); i++) {
					JSONObject pref = array.getJSONObject(i);
					String name = pref.getString("name");
					String value = pref.isNull("value") ? "" : pref.getString("value");
					xml.append("<prop name=\"");
					xml.append(xmlEscape(name));
					xml.append("\" value=\"");
					xml.append(xmlEscape(value));
					xml.append("\"/>\n");
				}
			} catch (JSONException e) {
				logInfo("JSONException:" + e.toString());
				xml.delete(0, xml.length());
			}
			return xml.toString();
		}

		private void logDisplayStatus (String json) {
			// The task parameter is the file path, and append mode lets repeated calls add blocks
			// to the same file.
			try (FileWriter logFile = new FileWriter(mTask.getParameter(), true)) {

				logFile.write("<hardwareInfo id=\"display:0\">\n");
				logFile.write(jsonDisplay2xml(json, 0));
				logFile.write("</hardwareInfo>\n");
			} catch (IOException e) {
				logInfo("IOException:" + e.toString());
			}
		}

		private void logUserPref (String json) {
			try (FileWriter logFile = new FileWriter(mTask.getParameter(), true)) {

				logFile.write("<userPref>\n");
				logFile.write(jsonUserPref2xml(json));
				logFile.write("</userPref>\n");
			} catch (IOException e) {
				logInfo("IOException:" + e.toString());
			}
		}

		private void updateHardwareSettings (String json) {
			logInfo("::updateHardwareSettings::" + mReportServer);
			DefaultHttpClient httpclient = null;
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Zero disables both the connect and read timeouts, so the PUT can wait without
				// limit.
				HttpConnectionParams.setConnectionTimeout(httpParams, 0);
				HttpConnectionParams.setSoTimeout(httpParams, 0);
				HttpProtocolParams.setUserAgent(
						httpParams,
						Util.createUserAgentString(mContext, HttpProtocolParams.getUserAgent(httpParams)));
				httpclient = new DefaultHttpClient(httpParams);
				// Returning here still runs the finally block, which shuts the client down.
				if (mReportServer == null) return;
				String userInfo = new URL(mReportServer).getUserInfo();
				if (userInfo != null) {
					// The text before the first colon is the user name and the next piece the
					// password, empty when there is no colon.
					String userString[] = userInfo.split(":");
					UsernamePasswordCredentials login = new UsernamePasswordCredentials(
							userString[0], userString.length > 1 ? userString[1] : "");
					AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
					httpclient.getCredentialsProvider().setCredentials(scope, login);
				}
				HttpPut httpPut = new HttpPut(mReportServer);
				// Set data
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				sb.append("<report xmlns=\"http://schemas.adfotain.org/adapi-1.0\">\n");
				// UTC time from Instant.toString, truncated so it has no fractional seconds.
				sb.append("<date>" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</date>\n");
				sb.append("<version>1.0</version>\n");
				sb.append("<player id=\"" + BuildCompat.ADAPI.getPlayerId(mContext) + "\">");
				sb.append("<hardwareInfo>\n" + jsonDisplay2xml(json, 0) + "</hardwareInfo>\n");
				sb.append("</player>\n");
				sb.append("</report>\n");
				httpPut.setEntity(new StringEntity(sb.toString(), "UTF-8"));
				httpPut.addHeader("Content-Type", "text/xml");
				httpPut.addHeader("Accept", "text/xml");
				HttpResponse response = httpclient.execute(httpPut);
				logInfo("==> Http put(" + mReportServer + ") got ==>"
						+ response.getStatusLine().getStatusCode());
			} catch (IOException e) {
				logDebug("updateHardwareSettings()" + e.getMessage());
			} finally {
				if (httpclient != null) httpclient.getConnectionManager().shutdown();
			}
		}

		private void requestCommitConfig (String json) {
			try {
				// The commitId from the import response becomes the parameter of the requeued
				// commit request.
				String param = "{'commitId': '"
						+ new JSONObject(json).getString("commitId") + "' }";
				mRest.modifyTask(mTask, "::commitConfiguration::", param);
			} catch (JSONException e) {
				logInfo("RestHandler: requestCommitConfig() JSONException: " + json);
				// Without a commitId the task is not requeued and records -1.
				mCallResult.put(mTask.mId, -1);
			}
		}

		private final RestTask mTask;
		private final RestHandler mRest;
		private final String mType;
	}

	/**
	 * Callback for fire-and-forget calls: it only logs and never fills mCallResult, so
	 * getRESTCallResult returns -1 for these tasks.
	 */
	private class nullHandler implements RESTApiCallbackInterface {
		public nullHandler (RestTask task) {
			mTask = task;
		}

		@Override
		public void onSuccess (int statusCode, String content) {
			logInfo("Rest(" + mTask.mId + ") API Succeed(" + statusCode + "):" + content);
		}

		@Override
		public void onError (int statusCode, String content) {
			logInfo("Rest(" + mTask.mId + ") API Fail(" + statusCode + "):" + content);
		}

		private final RestTask mTask;
	}
}
