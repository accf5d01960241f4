package com.dorrerio.obbebex.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the metadata files shipped in the app's assets.
 */
public class NvAssets {

	private static final String METADATA_JSON = "NVMetaData.json";
	private static final String LOCATION_CSV = "NVLocationMetaData.csv";

	/**
	 * One "id,country,city" entry per line.
	 */
	public static String[] getLocationData() throws IOException {
		List<String> lines = readLines(LOCATION_CSV);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * The metadata sections (app, screen, os, carrier, conType, geoMap, manufacture) that NvMetadata
	 * parses.
	 */
	public static JSONObject getMetaData() throws IOException, JSONException {
		StringBuilder sb = new StringBuilder();
		for (String line : readLines(METADATA_JSON))
			sb.append(line).append('\n');
		return new JSONObject(sb.toString());
	}

	private static List<String> readLines(String name) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(NvApplication.getOrigApp().getAssets().open(name), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty())
					lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}
}
