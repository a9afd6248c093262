/*
 * Fetches a JSON object over HTTP by GET or POST and walks its top-level keys, handing each key
 * the subclass accepts to the start callback. The subclass drives the dispatch: checkTag maps a
 * key to a non-negative type, or to a negative one to skip it, and start receives that type with
 * each name and value found under the key. Arrays of objects are flattened into one start call per
 * field, followed by one call carrying the array length. Any other value is reported once as text.
 * The inner list holders store parsed values and return a fixed default for indexes past the end.
 */
package velbetor.lib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONFeedParser {
	/*
	 * for data format
	 */
	public class dataDouble {
		/**
		 * setData appends values in arrival order, so an index matches the order of the parsed
		 * strings. default_data is what getData returns for an index at or past the end.
		 */
		private List<Double> data = new ArrayList<Double>();
		private Double default_data = 0.0;

		public dataDouble(Double default_value) {
			default_data = default_value;
		}

		public int getLength() {
			return data.size();
		}

		public Double getData(int at) {
			// at must be non-negative, because this check only catches indexes at or past the end,
			// which return the default instead.
			if (at < getLength()) {
				return data.get(at);
			}
			return default_data;
		}

		public void setData(String in) {
			// Non-numeric text throws NumberFormatException and leaves the list unchanged.
			data.add(Double.parseDouble(in));
		}

		public void delData(int at) {
			if (at < getLength()) {
				// Removing shifts every later element down one index, so an index kept from before
				// the removal now points at the next element.
				data.remove(at);
			}
		}

		public void updateData(int at, double in) {
			// Set a new value to be at the position.
			if (at < getLength()) {
				data.set(at, in);
			}
		}

		public void clearData() {
			data.clear();
		}
	}

	public class dataInteger {
		private List<Integer> data = new ArrayList<Integer>();
		private Integer default_data = 0;

		public dataInteger(Integer default_value) {
			default_data = default_value;
		}

		public int getLength() {
			return data.size();
		}

		public Integer getData(int at) {
			if (at < getLength()) {
				return data.get(at);
			}
			return default_data;
		}

		public void setData(String in) {
			// Integer.parseInt accepts only whole decimal numbers such as "42" or "-7". Text like
			// "4.5" or an empty string throws NumberFormatException.
			data.add(Integer.parseInt(in));
		}

		public void delData(int at) {
			if (at < getLength()) {
				data.remove(at);
			}
		}

		public void updateData(int at, int in) {
			// Set a new value to be at the position.
			if (at < getLength()) {
				data.set(at, in);
			}
		}

		public void clearData() {
			data.clear();
		}
	}

	public class dataString {
		private List<String> data = new ArrayList<String>();
		private String default_data = "";

		public dataString(String default_value) {
			default_data = default_value;
		}

		public int getLength() {
			return data.size();
		}

		public String getData(int at) {
			if (at < getLength()) {
				return data.get(at);
			}
			return default_data;
		}

		public void setData(String in) {
			data.add(in);
		}

		public void delData(int at) {
			if (at < getLength()) {
				data.remove(at);
			}
		}

		public void updateData(int at, String in) {
			// Set a new value to be at the position.
			if (at < getLength()) {
				data.set(at, in);
			}
		}

		public void clearData() {
			data.clear();
		}
	}

	private URL feedUrl;

	public void init() {

	}

	private int http_result = 0;

	/**
	 * The call method for outside
	 * 
	 * @param url_path
	 *            server's url
	 * @param request_string
	 *            http POST request data
	 * @param cookie_string
	 *            http Cookie request header
	 * @param parse_type
	 *            how to fetch web data (1: GET, 2: POST)
	 * @throws JSONException
	 */
	public void parse(String url_path, String request_string,
			String cookie_string, int parse_type) throws JSONException {
		// json stays null when parse_type is neither 1 nor 2, so the key loop below throws on its
		// first call and the catch there returns without any callback.
		JSONObject json = null;
		StringBuilder builder = new StringBuilder();

		try {
			this.feedUrl = new URL(url_path);
		} catch (MalformedURLException e) {
			Log.e("err", "URL error in JSONFeedParser.parse");
			// A bad URL escapes as an unchecked exception, unlike network failures, which end in a
			// logged silent return.
			throw new RuntimeException(e);
		}

		switch (parse_type) {
		case 0:
			break;
		case 1:// GET method to connent web server
			try {
				HttpURLConnection feedHttpUrl = (HttpURLConnection) this.feedUrl
						.openConnection();
				// Connecting may take up to 15 seconds and each read up to 30 before a timeout
				// exception ends the request through the catch below.
				feedHttpUrl.setConnectTimeout(15000);
				feedHttpUrl.setReadTimeout(30000);
				if (cookie_string != null) {
					feedHttpUrl.setRequestProperty("Cookie", cookie_string);
				}
				BufferedReader reader = null;
				try (InputStream is = feedHttpUrl.getInputStream()) {
					reader = new BufferedReader(new InputStreamReader(is));
					// Lines are joined without their line breaks, which JSON ignores between
					// tokens.
					for (String line = reader.readLine(); line != null; line = reader
							.readLine()) {
						builder.append(line);
					}
				}
				// Any failure, from connecting to a body that is not a JSON object, is logged and
				// ends parse with no callbacks.
				json = new JSONObject(builder.toString());
			} catch (Exception e) {
				Log.e("err", "HttpURLConnection error in JSONFeedParser.parse");
				return;
			}
			break;
		case 2:// POST method to connent web server
			try {
				HttpURLConnection feedHttpUrl = (HttpURLConnection) this.feedUrl
						.openConnection();
				feedHttpUrl.setConnectTimeout(15000);
				feedHttpUrl.setReadTimeout(30000);

				feedHttpUrl.setDoInput(true);
				feedHttpUrl.setDoOutput(true);
				feedHttpUrl.setRequestMethod("POST");
				feedHttpUrl.setUseCaches(false);
				feedHttpUrl.setInstanceFollowRedirects(true);
				feedHttpUrl.setRequestProperty("Content-type",
						"Application/x-www-form-urlencoded");
				if (cookie_string != null) {
					feedHttpUrl.setRequestProperty("Cookie", cookie_string);
				}
				feedHttpUrl.connect();

				DataOutputStream dos = new DataOutputStream(feedHttpUrl
						.getOutputStream());
				// writeBytes keeps only the low eight bits of each char, so request_string must
				// already be URL-encoded ASCII such as "a=1&b=2".
				dos.writeBytes(request_string);
				dos.flush();
				dos.close();

				BufferedReader reader = null;
				try (InputStream is = feedHttpUrl.getInputStream()) {
					reader = new BufferedReader(new InputStreamReader(is));
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						builder.append(line);
					}
				}
				json = new JSONObject(builder.toString());
			} catch (Exception e) {
				Log.e("err", "HttpURLConnection error in JSONFeedParser.parse");
				return;
			}
			break;
		}
		try {
			for (int i = 0; i < json.length(); i++) {
				// Keys are taken in the order json.names() lists them, and the type checkTag gives
				// each key decides whether it is reported at all.
				String tag = json.names().opt(i).toString();
				String tag_value = json.opt(tag).toString();

				int tag_type = checkTag(tag);

				if (tag_type >= 0) {
					try {
						// getJSONArray throws when the value is not an array, and getJSONObject
						// throws when an element is not an object. Fields of earlier elements that
						// were already passed to start stay reported before the fallback call.
						JSONArray array = json.getJSONArray(tag);
						for (int j = 0; j < array.length(); j++) {
							JSONObject c = array.getJSONObject(j);
							for (int k = 0; k < c.length(); k++) {
								String tag_s = c.names().opt(k).toString();
								String tag_value_s = c.opt(tag_s).toString();
								start(tag_type, tag_s, tag_value_s);
							}
							// The array length follows each element's fields, so the subclass sees
							// it once per element. For {"items":[{"a":1},{"a":2}]} with
							// checkTag("items") returning 3, the calls are start(3,"a","1"),
							// start(3,"items","2"), start(3,"a","2"), start(3,"items","2").
							start(tag_type, tag, "" + array.length());
						}
					} catch (JSONException e) {
						// not an array of objects: report the plain value
						start(tag_type, tag, tag_value);
					}

				}
			}
		} catch (Exception e) {
			try {
				Log.e("", "JSONArray parse failed, maybe has no element");
			} catch (Exception e2) {
				Log.e("err", "HttpURLConnection error in JSONFeedParser.parse");
			}
			return;
		}
	}

	/**
	 * Returns the type that start receives for a top-level key, or a negative value to ignore that
	 * key.
	 */
	public abstract int checkTag(String in);

	/**
	 * Called with the checkTag type, a field or key name, and its value as text.
	 */
	public abstract void start(int start_tag, String name, String value);

	public abstract void end(String name);

	public int getHttpResult() {
		return http_result;
	}

}
