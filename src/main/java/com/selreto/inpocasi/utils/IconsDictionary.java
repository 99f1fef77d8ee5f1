/*
 * Maps forecast icon names to drawable resource ids. A static block fills a lookup map from two
 * parallel arrays, pairing each name with the resource at the same index. getIconResource tries
 * the exact name first, then the name with the night suffix removed, and otherwise returns a
 * default icon.
 */
package com.selreto.inpocasi.utils;

import com.selreto.inpocasi.R;

import java.util.HashMap;

public class IconsDictionary {
	
	private static int[] res = new int[]{
			R.drawable.bourky,
			R.drawable.dest,
			R.drawable.jasno,
			R.drawable.jasno_noc,
			R.drawable.kroupy,
			R.drawable.mlha,
			R.drawable.obcasny_dest,
			R.drawable.oblacno,
			R.drawable.polojasno,
			R.drawable.polojasno_noc,
			R.drawable.prehanky_bourky,
			R.drawable.prehanky_bourky_noc,
			R.drawable.prehanky_dest,
			R.drawable.prehanky_dest_noc,
			R.drawable.prehanky_snih,
			R.drawable.prehanky_snih_dest,
			R.drawable.prehanky_snih_dest_noc,
			R.drawable.prehanky_snih_noc,
			R.drawable.skorojasno,
			R.drawable.skorojasno_bourky,
			R.drawable.skorojasno_bourky_noc,
			R.drawable.skorojasno_noc,
			R.drawable.skorojasno_prehanky,
			R.drawable.skorojasno_prehanky_noc,
			R.drawable.snih,
			R.drawable.snih_dest,
			R.drawable.zatazeno
	};
	
	/**
	 * Must match res in order and length, because the static loop pairs keys[i] with res[i] for
	 * each index of res.
	 */
	private static String[] keys = new String[]{
			"bourky",
			"dest",
			"jasno",
			"jasno-noc",
			"kroupy",
			"mlha",
			"obcasny-dest",
			"oblacno",
			"polojasno",
			"polojasno-noc",
			"prehanky-bourky",
			"prehanky-bourky-noc",
			"prehanky-dest",
			"prehanky-dest-noc",
			"prehanky-snih",
			"prehanky-snih-dest",
			"prehanky-snih-dest-noc",
			"prehanky-snih-noc",
			"skorojasno",
			"skorojasno-bourky",
			"skorojasno-bourky-noc",
			"skorojasno-noc",
			"skorojasno-prehanky",
			"skorojasno-prehanky-noc",
			"snih",
			"snih-dest",
			"zatazeno"
	};
	
	private static HashMap<String, Integer> icons = new HashMap<String, Integer>();
	
	static {
		for(int i=0; i<res.length;i++){
			icons.put(keys[i], res[i]);
		}
	}
	
	public static int getIconResource(String ikonka){
		Integer i = icons.get(ikonka);
		
		if (i!= null){
			return i;
		} else {
			// Example: "mlha-noc" has no entry, so the lookup retries with "mlha"; a name still
			// unmatched, such as "xyz", gets oblacno.
			Integer j = icons.get(ikonka.replace("-noc", ""));
			if (j != null){
				return j;
			} else {
				return R.drawable.oblacno;
			}
		}
		
	}

}
