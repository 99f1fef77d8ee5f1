/*
 * Fetches one of two marker XML files into the cache and turns each marker element into a
 * MeteoItem. parse picks the file by type, downloads it through HTTPDownloadFile and reads it with
 * a pull parser. From each marker it takes coordinates, a weather icon and the attributes listed
 * for the type. The icon is checked against a fixed name list, with a day-variant and a default
 * fallback. getImageUrl turns a stored image path into a full URL.
 */
package com.selreto.inpocasi.api;

import android.content.Context;
import android.content.res.AssetManager;

import com.selreto.inpocasi.overlays.MeteoItem;
import com.selreto.inpocasi.utils.JKLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MeteoDataProvider {
	
	private static final String IMAGE_URL = "http://www.in-pocasi.cz/pocasi-u-vas/upload-fotos/";
	/**
	 * Attribute names copied as parameters for news markers; TEMP_ATTRS plays the same part for
	 * temperature stations.
	 */
	private static final String[] NEWS_ATTRS = { "mesto", "kraj", "vyska",
		"zprava", "teplota", "cas", "zaslal", "obr" };
	private static final String[] TEMP_ATTRS = { "mesto", "vyska", "teplota",
		"vlhkost", "tlak", "smer", "rychlost", "srazky", "cas", "majitel" };
	private AssetManager aMan;
	/**
	 * Icon names accepted as-is from a marker's "stav" attribute; filled once when the class
	 * loads.
	 */
	private static ArrayList<String> meteoNewsIcons = new ArrayList<String>();
	public static final int TYPE_METEONEWS = 0;
	public static final int TYPE_TEMPERATURE = 1;
	
	static {
		meteoNewsIcons.add("bourky");
		meteoNewsIcons.add("dest");
		meteoNewsIcons.add("jasno");
		meteoNewsIcons.add("jasno-noc");
		meteoNewsIcons.add("kroupy");
		meteoNewsIcons.add("mlha");
		meteoNewsIcons.add("obcasny-dest");
		meteoNewsIcons.add("oblacno");
		meteoNewsIcons.add("polojasno");
		meteoNewsIcons.add("polojasno-noc");
		meteoNewsIcons.add("prehanky-bourky");
		meteoNewsIcons.add("prehanky-bourky-noc");
		meteoNewsIcons.add("prehanky-dest");
		meteoNewsIcons.add("prehanky-dest-noc");
		meteoNewsIcons.add("prehanky-snih");
		meteoNewsIcons.add("prehanky-snih-dest");
		meteoNewsIcons.add("prehanky-snih-dest-noc");
		meteoNewsIcons.add("prehanky-snih-noc");
		meteoNewsIcons.add("skorojasno");
		meteoNewsIcons.add("skorojasno-bourky");
		meteoNewsIcons.add("skorojasno-bourky-noc");
		meteoNewsIcons.add("skorojasno-noc");		
		meteoNewsIcons.add("skorojasno-prehanky");
		meteoNewsIcons.add("skorojasno-prehanky-noc");
		meteoNewsIcons.add("snih");
		meteoNewsIcons.add("snih-dest");
		meteoNewsIcons.add("zatazeno");		
	}
	
	/**
	 * Returns null when the download fails or the file can't be read, and an empty list when no
	 * markers are found. If parsing stops on an error, it returns the items read so far. Any type
	 * other than TYPE_TEMPERATURE reads xml.xml, but only TYPE_METEONEWS switches to NEWS_ATTRS.
	 */
	public static List<MeteoItem> parse(Context context,int type) {
		List<MeteoItem> items = null;
		String fName = "xml.xml";
		if (type == TYPE_TEMPERATURE) {
			fName = "stanice.xml";
		}
		HTTPDownloadFile downFile = new HTTPDownloadFile(context);
		File xmlFile = new File(context.getCacheDir() + "/" + fName);
		boolean success = downFile.xmlDownload(context,
				URI.create("http://mapy.in-pocasi.cz/" + fName + "?"
						+ (int) (Math.random() * 10)), xmlFile);
		if (success && xmlFile.canRead()) {
			XmlPullParser parser;
			items = new ArrayList<MeteoItem>();
			FileInputStream in = null;
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				in = new FileInputStream(xmlFile);
				parser.setInput(in, "utf-8");
				// The first next() moves past the start-of-document event.
				int eventType = parser.next();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if ("marker".equals(tag)) {
							String[] useAttrs = TEMP_ATTRS;
							MeteoItem.Builder b = new MeteoItem.Builder();
							if (type == TYPE_METEONEWS) {
								useAttrs = NEWS_ATTRS;
							}
							try {
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									if ("lng".equals(parser.getAttributeName(i)) || "delka".equals(parser.getAttributeName(i))) {
										b.setLon(Double.parseDouble(parser.getAttributeValue(i)));
									} else if ("lat".equals(parser.getAttributeName(i)) || "sirka".equals(parser.getAttributeName(i))) {
										b.setLat(Double.parseDouble(parser.getAttributeValue(i)));
									} else if ("stav".equals(parser.getAttributeName(i))) {
										String icon = parser.getAttributeValue(i);
										// Unknown night icons fall back to their day variant
										if (meteoNewsIcons.contains(icon)) {
											b.setIcon(icon);
										} else if (meteoNewsIcons.contains(icon.replaceFirst("-noc", ""))) {
											b.setIcon(icon.replaceFirst("-noc", ""));
										} else {
											// This fallback carries the ".png" extension, unlike
											// the listed names.
											b.setIcon("zatazeno.png");
										}
									}
									// Runs for every attribute, including lat, lng and stav, but
									// adds a parameter only for names in useAttrs.
									for (int j = 0; j < useAttrs.length; j++) {
										if (parser.getAttributeName(i).equals(
												useAttrs[j])) {
											b.addParam(useAttrs[j],
													parser.getAttributeValue(i));
											break;
										}
									}
								}				
								// A bad number in a coordinate attribute skips only this marker,
								// through the catch below.
								items.add(b.create(context));
							} catch (NumberFormatException e) {
								JKLog.e("Meteo: Number format exception.");
							}							
						}
						break;
					case XmlPullParser.TEXT:
						parser.getText();
						break;
					default:
						break;
					}
					eventType = parser.next();
				}

			} catch (XmlPullParserException e) {
				JKLog.e("Meteo: XmlPullParserException: " + e.getMessage());
			} catch (IOException e) {
				JKLog.e("Meteo: IOException: " + e.getMessage());
			} finally {
				// Closed whether the parse ends or fails.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return items;		
	}
	
	
	public static String getImageUrl(String path) {
		if (path != null && path.length() != 0) {
			// replace removes every "thumb-", so "thumb-12.jpg" becomes IMAGE_URL followed by
			// "12.jpg"; null or empty paths give null.
			return IMAGE_URL + path.replace("thumb-", "");
		}
		return null;
	}

}
