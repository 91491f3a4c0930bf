package se.renlavia.telroria.DrupalLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls to the site's services. Each instance keeps one client, so the session cookie that
 * the login sets goes with every later call of the same instance. An answer with an error status
 * throws.
 */
public class DrupalServices {

	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * A form post of the given fields.
	 */
	public ServicesResponse post(String url, Map<String, Object> data) throws IOException {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> field : data.entrySet()) {
			fields.add(new BasicNameValuePair(field.getKey(), String.valueOf(field.getValue())));
		}
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		return execute(request);
	}

	/**
	 * A post with the string as its JSON body.
	 */
	public ServicesResponse post(String url, String json) throws IOException {
		HttpPost request = new HttpPost(url);
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json");
		request.setEntity(entity);
		return execute(request);
	}

	public ServicesResponse getRequest(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	public ServicesResponse postCustom(HttpPost request) throws IOException {
		return execute(request);
	}

	private synchronized ServicesResponse execute(HttpUriRequest request) throws IOException {
		HttpResponse response = client.execute(request);
		int status = response.getStatusLine().getStatusCode();
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		if (status >= 300) {
			throw new HttpResponseException(status, request.getRequestLine() + ": " + body);
		}
		return new ServicesResponse(body);
	}
}
