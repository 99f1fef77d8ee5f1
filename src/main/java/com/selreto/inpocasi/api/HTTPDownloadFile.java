/*
 * Downloads radar images and XML files over one shared HTTP client and saves them in the app cache
 * or in a file the caller gives. radarDownload builds a file name from a rounded time and a suffix
 * for the image type. It takes that time from the server's Last-Modified header when the header is
 * present. It then returns the cached file if there is one, or copies the response body into it.
 * xmlDownload copies a 200 response body as text into the caller's file. Both report failure
 * through a null or false return and consume the response body on exit.
 */
package com.selreto.inpocasi.api;

import android.content.Context;

import com.selreto.inpocasi.radar.RadarImage;
import com.selreto.inpocasi.radar.TimeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HTTPDownloadFile {

	private Context context;
	/**
	 * One client per instance, so its cookie store and browser user agent hold for every request
	 * this object makes.
	 */
	private DefaultHttpClient client;
	/**
	 * Created for the first Last-Modified header and reused by later calls.
	 */
	private DateFormat dateFormat;

	public HTTPDownloadFile(Context context) {
		this.context = context;
		CookieStore cStore = new BasicCookieStore();
		HttpParams httpParams = new BasicHttpParams();
		httpParams
				.setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7");
		client = new DefaultHttpClient();
		client.setCookieStore(cStore);
		client.setParams(httpParams);
	}

	/**
	 * Returns null on a non-200 answer for a name that is not cached, or on an I/O failure.
	 * Otherwise returns a RadarImage naming the file, its rounded time and the given type.
	 */
	public RadarImage radarDownload(URI url, int offset, int type) {
		final int TIME_BASE = 10;
		Date now = new Date();
		// getTime() is in milliseconds, so this steps back four minutes before rounding.
		long timeMinutes = now.getTime() - 60000 * 4;
		// Each offset step moves back by TIME_BASE; for example, offset 3 subtracts 30 from the
		// rounded value.
		long timeBASEM = TimeUtils.getTimeBASEM(timeMinutes, TIME_BASE)
				- TIME_BASE * offset;
		String postfix = "_r";
		// An unknown type keeps the "_r" suffix, so it shares file names with RADAR.
		switch (type) {
		case RadarImage.RADAR:
			postfix = "_r";
			break;
		case RadarImage.RADAR_PRED:
			postfix = "_pred";
			break;
		case RadarImage.RADAR_FLASH:
			postfix = "_b";
			break;
		default:
			break;
		}
		// For example, rounded value T and type RADAR_PRED give "T_pred.png".
		String fileName = "" + timeBASEM + postfix + ".png";
		HttpResponse response = null;
		File file = null;
		BufferedOutputStream bout = null;
		try {
			HttpGet get = new HttpGet(url);
			response = client.execute(get);
			Header lMod = response.getFirstHeader("Last-Modified");
			if (lMod != null) {
				if (dateFormat == null) {
					dateFormat = new SimpleDateFormat(
							"E, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
				}
				try {
					// If parsing fails, now keeps the current time, so the name below is built
					// from that time without the four-minute step back.
					now = dateFormat.parse(lMod.getValue());
				} catch (ParseException e) {
				}

				timeMinutes = now.getTime();
				timeBASEM = TimeUtils.getTimeBASEM(timeMinutes, TIME_BASE)
						- TIME_BASE * offset;

				fileName = "" + timeBASEM + postfix + ".png";
			}
			// The cache check comes before the status check, so a cached file is returned even
			// when this request got an error status.
			file = new File(context.getCacheDir() + "/" + fileName);
			// Cached images are reused, predictions are always downloaded again
			if (file.exists() && type != RadarImage.RADAR_PRED) {
				RadarImage img = new RadarImage();
				img.timeM = timeBASEM;
				img.file = file.getAbsolutePath();
				img.type = type;
				return img;
			}
			// An error answer's body is no image and is not saved.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			InputStream in = response.getEntity().getContent();
			BufferedInputStream bin = new BufferedInputStream(in, 4096);
			bout = new BufferedOutputStream(new FileOutputStream(file), 4096);

			byte buffer[] = new byte[4096];
			int bytesRead = 1;

			// bytesRead starts at 1 only to enter the loop; read returns -1 at end of stream,
			// which stops it.
			while (bytesRead > 0) {
				bytesRead = bin.read(buffer);
				if (bytesRead > 0) {
					bout.write(buffer, 0, bytesRead);
				}
			}
			
			bin.close();
			bout.flush();
			bout.close();
			if (in != null) {
				in.close();
			}
			
			RadarImage img = new RadarImage();
			img.timeM = timeBASEM;
			img.file = file.getAbsolutePath();
			img.type = type;
			return img;
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			// A copy that broke off leaves no part of an image for later calls to take as cached.
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException closing) {
				}
				file.delete();
			}
			return null;
		} finally {
			if (response != null) {
				try {
					// Runs on every exit, including the cached and non-200 returns, so the unread
					// body is released; a failure here, such as a missing entity, is ignored.
					response.getEntity().consumeContent();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Returns true only when the whole body of a 200 answer has been copied.
	 */
	public boolean xmlDownload(Context context, URI url, File xmlFile) {
		boolean result = false;
		HttpResponse response = null;
		BufferedWriter bout = null;
		try {
			HttpGet get = new HttpGet(url);
			response = client.execute(get);
			// On a non-200 status no writer is opened, so xmlFile is left as it was.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			InputStream in = response.getEntity().getContent();
			// Characters are decoded with InputStreamReader's default charset and written back
			// with FileWriter's default charset.
			BufferedReader bin = new BufferedReader(new InputStreamReader(in), 4096);
			bout = new BufferedWriter(new FileWriter(xmlFile), 4096);
			
			char buffer[] = new char[4096];
			int bytesRead = 1;

			while (bytesRead > 0) {
				bytesRead = bin.read(buffer);
				if (bytesRead > 0) {
					bout.write(buffer, 0, bytesRead);
				}
			}
			
			bin.close();
			bout.close();
			result = true;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} finally {
			// As in radarDownload, the body is consumed and the file closed on every path.
			if (response != null) {
				try {
					response.getEntity().consumeContent();
				} catch (Exception e) {
				}
			}
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
