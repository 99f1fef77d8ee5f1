/*
 * Supplies the webcam list and webcam preview images, both backed by files under a webcams
 * directory in the app cache. loadData parses the file that downloadWebcamListToCache writes, and
 * falls back to a bundled XML resource until such a file exists and is readable. getImage builds a
 * preview URL from a webcam id and downloads it into a file named after that URL when the file is
 * missing or stale. It then decodes the bitmap from that file.
 */
package com.selreto.inpocasi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selreto.inpocasi.R;
import com.selreto.inpocasi.overlays.WebcamItem;
import com.selreto.inpocasi.utils.JKLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebcamDataProvider {
	private static final String URL = "http://www.webcams.cz/data/inpocasi.php";
	private static final String IMAGE_URL = "http://www.webcams.cz/preview.php?size=8&id=";

	/**
	 * Age in milliseconds (300000) at which a cached preview image is fetched again.
	 */
	private static final long WEBCAM_CACHE_TIME = 5 * 60 * 1000; // 5 minutes

	/**
	 * Returns null when opening or closing the cached file throws, or when no pull parser can be
	 * created for it. A cached file that breaks off midway yields the entries read before the
	 * break.
	 */
	public static List<WebcamItem> loadData(Context ctx) {
		List<WebcamItem> result = null;
		File f = getCachedWebcamsFile(ctx);
		if (!f.exists() || !f.canRead()) {
			result = parse(ctx, ctx.getResources().getXml(R.xml.webcams));
		} else {
			try {
				FileInputStream fis = new FileInputStream(f);
				result = parse(ctx, fis);
				fis.close();
			} catch (IOException e) {

			}
		}
		return result;
	}

	/**
	 * Each marker start tag begins a new builder, each child end tag assigns the last text seen,
	 * and the marker end tag adds the built item. The text is cleared after every end tag, so an
	 * element with no text of its own takes whatever text came since the previous end tag.
	 */
	private static List<WebcamItem> parse(Context ctx, XmlPullParser xpp) {
		List<WebcamItem> webCams = new ArrayList<WebcamItem>();
		WebcamItem.Builder builder = null;
		int eventType;
		String text = "";
		try {
			eventType = xpp.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("marker".equals(xpp.getName())) {
						builder = new WebcamItem.Builder();
					}
					break;
				case XmlPullParser.END_TAG:
					// A number that fails to parse, or a field tag before any marker start while
					// the builder is still null, is logged and skipped without ending the parse.
					try {
						if ("id".equals(xpp.getName())) {
							builder.setId(Integer.parseInt(text));
						} else if ("lat".equals(xpp.getName())) {
							builder.setLat(Double.parseDouble(text));
						} else if ("lon".equals(xpp.getName())) {
							builder.setLon(Double.parseDouble(text));
						} else if ("name".equals(xpp.getName())) {
							builder.setName(text);
						} else if ("description".equals(xpp.getName())) {
							builder.setDescription(text);
						} else if ("adresa".equals(xpp.getName())) {
							builder.setUrl(text);
						} else if ("marker".equals(xpp.getName())) {
							webCams.add(builder.create(ctx));
						}
					} catch (Exception e) {
						JKLog.e("Error processing webcam: " + e.getMessage());
					}
					text = "";
					break;
				case XmlPullParser.TEXT:
					text = xpp.getText();
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		// A parser or read error ends the loop, but the items collected up to then are still
		// returned.
		return webCams;
	}

	private static List<WebcamItem> parse(Context ctx, FileInputStream fis) {
		List<WebcamItem> result = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(fis, "utf-8");
			result = parse(ctx, xpp);
		} catch (XmlPullParserException e) {
		}
		return result;
	}
	
	/**
	 * Copies the remote list line by line into the cache file, ending every line with the platform
	 * line separator.
	 */
	public static void downloadWebcamListToCache(Context ctx) {
		URL url;
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			url = new URL(URL);
			br = new BufferedReader(new InputStreamReader(openStream(url), "utf-8"));
			bw = new BufferedWriter(new FileWriter(getCachedWebcamsFile(ctx)));
			
			String l = br.readLine();
			while (l != null) {
				bw.write(l);
				bw.newLine();
				l = br.readLine();
			}
			bw.flush();
			bw.close();
			br.close();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			// Both are closed on the failure path too.
			try {
				if (bw != null)
					bw.close();
				if (br != null)
					br.close();
			} catch (IOException closing) {
			}
		}
	}
	
	/**
	 * Connecting and reading each time out after 10 seconds. A null connection is turned into an
	 * IOException, so callers see one failure type.
	 */
	private static InputStream openStream(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		if (urlConn == null) {
			throw new IOException();
		}
		urlConn.setConnectTimeout(10000);
		urlConn.setReadTimeout(10000);
		return urlConn.getInputStream();
	}
	
	private static File getCachedWebcamsFile(Context ctx) {
		File f = new File(ctx.getCacheDir().getAbsolutePath() + "/webcams/");
		if (!f.exists()) {
			f.mkdirs();
		}
		return new File(f, "webcams.xml");
	}
	
	public static String getImageUrl(int webcam) {
		return IMAGE_URL + webcam;
	}
	
	/**
	 * Removes every character that is not an ASCII letter or digit, so the preview for id 42 is
	 * stored under a name ending in size8id42.
	 */
	private static File getImageCacheName(Context ctx, String url) {
		return new File(ctx.getCacheDir(), "/webcams/" + url.replaceAll("[^a-zA-Z0-9]", ""));
	}
	
	public static Bitmap getImage(Context ctx, int webcam) {
		String url = getImageUrl(webcam);
		
		File cache = getImageCacheName(ctx, url);
		
		// A file modified four minutes ago is reused. One modified five or more minutes ago is
		// downloaded again over it.
		if (!cache.exists() || (System.currentTimeMillis() - cache.lastModified() >= WEBCAM_CACHE_TIME)) {
			try {
				BufferedInputStream in = new BufferedInputStream(
						new URL(url).openStream());
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(cache));

				byte[] data = new byte[4096];
				int len = in.read(data);
				while (len > 0) {
					out.write(data, 0, len);
					len = in.read(data);
				}
				out.flush();
				out.close();
				in.close();
			} catch (Exception e) {
				// A part-written file would pass for a fresh copy, so it goes.
				cache.delete();
				return null;
			}
		}
		
		// Returns null when the file cannot be opened or when its bytes do not decode to a bitmap.
		Bitmap bm = null;
		try {
			FileInputStream fis = new FileInputStream(cache);
			bm = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {

		}
		
		return bm;
	}
}
