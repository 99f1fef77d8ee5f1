/*
 * Sends the app's account and weather-report requests to server URLs held in string resources,
 * over one AndroidHttpClient kept by a process-wide instance. init must run first, or getInstance
 * returns null; each later call reuses the same client. Login, registration and password reset
 * post URL-encoded forms. The weather report posts a multipart form with an optional JPEG, and
 * logout posts no form. Each result method turns a plain-text body into a LoginResponse or
 * BaseResponse, or returns null when the status is not accepted or an exception is caught.
 */
package com.selreto.inpocasi.api;

import android.net.http.AndroidHttpClient;

import com.selreto.inpocasi.InPocasiApplication;
import com.selreto.inpocasi.R;
import com.selreto.inpocasi.api.remote.BaseResponse;
import com.selreto.inpocasi.api.remote.LoginResponse;
import com.selreto.inpocasi.utils.JKLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class InpocasiApi {
	private InPocasiApplication application;
	private final AndroidHttpClient client;
	/**
	 * Replaced by each init call; stays null until the first one.
	 */
	private static InpocasiApi instance;

	private InpocasiApi(InPocasiApplication application) {
		this.application = application;
		// The string passed here is the user agent sent with every request.
		client = AndroidHttpClient.newInstance("MeteomapyAndroid");
	}

	public static void init(InPocasiApplication application) {
		instance = new InpocasiApi(application);
	}

	public static InpocasiApi getInstance() {
		return instance;
	}

	/**
	 * Returns a successful LoginResponse with auth, id and username, or a LoginResponse carrying
	 * the body when the body's form does not match. Returns null on a non-200 status or an I/O
	 * error.
	 */
	public LoginResponse login(String user, String pass) {
		HttpPost post = new HttpPost(application.getString(R.string.url_login));
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("login_name", user));
			params.add(new BasicNameValuePair("login_heslo", pass));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			JKLog.d("Login: HTTP " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String body = EntityUtils.toString(response.getEntity());
				JKLog.d("Login: response received");
				// Successful response has the form "x=auth=id=username"
				String[] parts = body.split("=");
				// Only the exact four-part form passes: "x=a=5=jan" gives auth "a", id "5" and
				// username "jan". A username containing "=" yields more parts and falls to the
				// failure branch.
				if (parts.length == 4) {
					LoginResponse resp = new LoginResponse(true);
					resp.setAuth(parts[1]);
					resp.setId(parts[2]);
					resp.setUsername(parts[3]);
					return resp;
				} else {
					return new LoginResponse(body);
				}
			}
			// Another status's body is consumed so the connection goes back to the pool.
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
		} catch (IOException e) {
			JKLog.e("Login: " + e.getMessage());
		}
		return null;
	}

	public BaseResponse register(String user, String email, String password) {
		HttpPost post = new HttpPost(
				application.getString(R.string.url_registration));
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("jmeno", user));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("heslo", password));
			// The same password fills both the password field and its repeat field.
			params.add(new BasicNameValuePair("hesloZnovu", password));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			JKLog.d("Register: HTTP " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String body = EntityUtils.toString(response.getEntity());
				JKLog.d("Register: " + body);
				// The body is trimmed and compared without case, so " OK\n" counts as success; any
				// other text is returned as the failure message.
				if (body != null && "ok".equalsIgnoreCase(body.trim())) {
					return new BaseResponse(true);
				} else {
					return new BaseResponse(body);				
				}				
			}
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
		} catch (IOException e) {
			JKLog.e("Register: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns null on a status outside 200–299 or on any exception, which is logged.
	 */
	public BaseResponse sendWeather(String login, String regId, String mesto,
			String vyska, String teplota, String stav, String popis,
			String fileName) {
		HttpResponse response = null;
		try {
			Charset utf = Charset.forName("utf-8");
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			FormBodyPart sMesto = new FormBodyPart("mesto", new StringBody(
					mesto, utf));
			entity.addPart(sMesto);
			FormBodyPart sVyska = new FormBodyPart("vyska", new StringBody(
					vyska, utf));
			entity.addPart(sVyska);
			FormBodyPart sStav = new FormBodyPart("stav", new StringBody(stav,
					utf));
			entity.addPart(sStav);
			FormBodyPart sLogin = new FormBodyPart("login", new StringBody(
					login, utf));
			entity.addPart(sLogin);
			FormBodyPart sReguId = new FormBodyPart("reguid",
					new StringBody(regId, utf));
			entity.addPart(sReguId);
			FormBodyPart sZprava = new FormBodyPart("zprava",
					new StringBody(popis, utf));
			entity.addPart(sZprava);
			FormBodyPart sTeplota = new FormBodyPart("teplota", new StringBody(
					teplota, utf));
			entity.addPart(sTeplota);
			// A null fileName sends the report with no image part. A non-null name is attached as
			// image/jpeg whether or not the file exists, as the logs show.
			if (fileName != null) {
				File file = new File(fileName);
				JKLog.d("Image exists: " + fileName + " - " + file.exists());
				JKLog.d("Image size  : " + file.length());
				entity.addPart("pridani_dat_obrazek1",
						new FileBody(file, "image/jpeg", "utf-8"));
			}
			HttpPost post = new HttpPost(application.getString(R.string.url_add));
			post.setEntity(entity);
			response = client.execute(post);
			JKLog.d("Response code: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
			if (response != null) {
				// Any 2xx status is read here, while the other calls accept only 200.
				if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
					String body = EntityUtils.toString(response.getEntity());
					JKLog.d(body);
					try {
						response.getEntity().consumeContent();
					} catch (Exception e) {
						JKLog.e("Consuming content failed.");
					}
					if (body != null && "ok".equalsIgnoreCase(body.trim())) {
						return new BaseResponse(true);
					} else {							
						return new BaseResponse(body);
					}					
				}
			}
		} catch (Exception e) {
			JKLog.e(e.getMessage());
		} finally {
			if (response != null) {
				try {
					// Runs after the body was already read in the success branch; a second consume
					// or a missing entity only logs.
					response.getEntity().consumeContent();
				} catch (Exception e) {
					JKLog.e("Consuming content failed.");
				}		
			}	
		}
		return null;
	}

	/**
	 * The response status is only logged and no result is returned. The body is consumed so the
	 * connection goes back to the pool.
	 */
	public void logout() {
		HttpPost post = new HttpPost(application.getString(R.string.url_logout));
		try {
			HttpResponse response = client.execute(post);
			JKLog.d("Login: HTTP "
					+ response.getStatusLine().getStatusCode());
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
		} catch (IOException e) {
			JKLog.e("Logout: " + e.getMessage());
		}
	}
	
	/**
	 * Returns success only for an "ok" body, the body as a failure otherwise, and null on a
	 * non-200 status or an I/O error.
	 */
	public BaseResponse forgot(String email) {
		HttpPost post = new HttpPost(application.getString(R.string.url_forgot));
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("regEmail", email));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"utf-8");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			JKLog.d("Forgot: HTTP " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String body = EntityUtils.toString(response.getEntity());
				JKLog.d("Forgot: " + body);
				if (body != null && "ok".equalsIgnoreCase(body.trim())) {
					return new BaseResponse(true);
				} else {
					return new BaseResponse(body);				
				}
			}
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
		} catch (IOException e) {
			JKLog.e("Forgot: " + e.getMessage());
		}
		return null;
	}
	
}
