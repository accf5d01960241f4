/*
 * Builds lookup tables from a metadata JSON object and turns names reported by the device into
 * numeric ids. The constructor reads each optional section (app, os, screen, carrier, conType,
 * geoMap, manufacture) into a HashMap keyed by that section's own string keys; a section absent
 * from the JSON leaves its map null. The getters scan those maps by name and return the matching
 * key parsed as an int, or -1 (0 for getGeoId) when nothing matches. Version and model lookups
 * take the id returned by the application or manufacturer lookup, so those are called first.
 * getLocationId instead scans comma-separated rows from NvAssets.
 */
package com.dorrerio.obbebex.pojo.config;

import android.content.Context;
import android.util.Log;

import com.dorrerio.obbebex.app.NvAssets;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NvMetadata {

	final String APP = "app";
	final String SCREEN = "screen";
	final String OS = "os";
	final String CONNECTION_TYPE = "conType";
	final String GEO_MAP = "geoMap";
	final String CARRIER = "carrier";
	final String GEO_METADATA = "metadata";
	final String GEO_URL = "URL";
	final String VERSION  ="versions";
	final String  MANUFACTURE  = "manufacture";
	final String MODEL = "models";

	final String WORLD_MAP_CSV = "NVLocationMetaData.csv";

	public HashMap<String, MdApp> app;			//key = app_id, value = Applications
	public HashMap<String, String> screen;		//key = Screen Resolution, value = screen size
	public HashMap<String, MdOS> os;			//key = os_id,  value = Operating Systems
	public HashMap<String, MdCarrier> carrier;		//key = carrier id, value = carrier
	public HashMap<String, MdConType> conType;		//key = connectionId, value = ConnectionType
	/**
	 * Key = geo id, value = MdGeoMap holding name, metadata and URL; getGeoId matches on the name.
	 */
	public HashMap<String, MdGeoMap> geoMap;		
	public HashMap<String, MdManufacture> manufacture;  //key = manufacture_id, value = Manufacture

	public MdApp md = new MdApp();
	/**
	 * Every entry of a present section needs a string "name"; app and os entries also need a
	 * "versions" object and manufacture entries a "models" object, otherwise getJSONObject or
	 * getString throws JSONException and construction fails.
	 */
	public NvMetadata(JSONObject jsonObj) throws JSONException
	{
		System.out.println("NvMetadata called");
		Iterator<String> k ;
		// Example: {"app":{"7":{"name":"Mail","versions":{"3":{"name":"2.1"}}}}} gives app["7"]
		// named "Mail" whose versions["3"] is named "2.1".
		if(jsonObj.has(APP)){
			app = new HashMap<String, MdApp>();
			k = jsonObj.getJSONObject(APP).keys(); // for getting the above keys
			while(k.hasNext())
			{
				MdApp a = new MdApp();
				a.versions = new HashMap<String, MdVersion>();
				String key = k.next();
				a.name = jsonObj.getJSONObject(APP).getJSONObject(key).getString("name");
				Iterator<String> k1 = jsonObj.getJSONObject(APP).getJSONObject(key).getJSONObject(VERSION).keys();
				while(k1.hasNext())
				{
					String k1Key =k1.next();
					MdVersion v = new MdVersion();
					v.name = jsonObj.getJSONObject(APP).getJSONObject(key).getJSONObject(VERSION).getJSONObject(k1Key).getString("name");
					a.versions.put(k1Key, v);
				}	

				app.put(key, a);
			}

		}

		if(jsonObj.has(OS)){
			os = new HashMap<String, MdOS>();
			k = jsonObj.getJSONObject(OS).keys(); // for getting the above keys
			while(k.hasNext())
			{
				MdOS a = new MdOS();
				a.versions = new HashMap<String, MdVersion>();
				String key = k.next();

				a.name = jsonObj.getJSONObject(OS).getJSONObject(key).getString("name");

				Iterator<String> k1 = jsonObj.getJSONObject(OS).getJSONObject(key).getJSONObject(VERSION).keys();
				while(k1.hasNext())
				{
					String k1Key =k1.next();
					MdVersion v = new MdVersion();
					v.name = jsonObj.getJSONObject(OS).getJSONObject(key).getJSONObject(VERSION).getJSONObject(k1Key).getString("name");
					a.versions.put(k1Key, v);
				}	

				os.put(key, a);

			}

		}

		// Screen values are stored as plain strings, with no nested object per key.
		if(jsonObj.has(SCREEN)){
			screen = new HashMap<String, String>();
			k = jsonObj.getJSONObject(SCREEN).keys();
			while(k.hasNext())
			{
				String key = k.next();
				String screenRes = jsonObj.getJSONObject(SCREEN).getString(key);
				screen.put(key, screenRes);

			}

		}

		if(jsonObj.has(CARRIER)){
			carrier = new HashMap<String, MdCarrier>();
			k = jsonObj.getJSONObject(CARRIER).keys();
			while(k.hasNext())
			{
				String key = k.next();
				MdCarrier m = new MdCarrier();
				// Names are lowercased here because getCarrierId lowercases the device strings and
				// then uses startsWith and endsWith, which are case-sensitive.
				m.name = jsonObj.getJSONObject(CARRIER).getJSONObject(key).getString("name").toLowerCase();
				carrier.put(key, m);
			}
		}

		if(jsonObj.has(CONNECTION_TYPE)){
			conType = new HashMap<String, MdConType>();
			k = jsonObj.getJSONObject(CONNECTION_TYPE).keys();
			while(k.hasNext())
			{
				String key = k.next();
				MdConType m = new MdConType();
				m.name = jsonObj.getJSONObject(CONNECTION_TYPE).getJSONObject(key).getString("name");
				conType.put(key, m);
			}	
		}

		if(jsonObj.has(GEO_MAP)){
			geoMap = new HashMap<String, MdGeoMap>();
			k = jsonObj.getJSONObject(GEO_MAP).keys();
			while(k.hasNext())
			{
				String key = k.next();
				MdGeoMap m = new MdGeoMap();
				m.metadata = jsonObj.getJSONObject(GEO_MAP).getJSONObject(key).getString(GEO_METADATA);
				m.URL = jsonObj.getJSONObject(GEO_MAP).getJSONObject(key).getString(GEO_URL);
				m.name = jsonObj.getJSONObject(GEO_MAP).getJSONObject(key).getString("name");
				geoMap.put(key, m);
			}
		}

		if(jsonObj.has(MANUFACTURE)){
			manufacture = new HashMap<String, MdManufacture>();
			k = jsonObj.getJSONObject(MANUFACTURE).keys(); // for getting the above keys
			while(k.hasNext())
			{
				MdManufacture a = new MdManufacture();
				a.models = new HashMap<String, MdModel>();
				String key = k.next();
				a.name = jsonObj.getJSONObject(MANUFACTURE).getJSONObject(key).getString("name");
				Iterator<String> k1 = jsonObj.getJSONObject(MANUFACTURE).getJSONObject(key).getJSONObject(MODEL).keys();
				while(k1.hasNext())
				{
					String k1Key =k1.next();
					MdModel v = new MdModel();
					v.name = jsonObj.getJSONObject(MANUFACTURE).getJSONObject(key).getJSONObject(MODEL).getJSONObject(k1Key).getString("name");
					a.models.put(k1Key, v);
				}	
				manufacture.put(key, a);
			}
		}

	}

	/**
	 * Precondition: the carrier section was present, since carrier is used without a null check.
	 * Each carrier is tried against every string in carrierData and the first hit returns at once,
	 * so HashMap iteration order decides the winner when several names match. Example: carrier
	 * "12" named "vodafone" matches the entry "Vodafone IN" by startsWith and 12 is returned.
	 */
	public int getCarrierId(String[] carrierData)
	{
		int carrierId = -1;
		Iterator<String> k = null;
		k = carrier.keySet().iterator();
		String key;
		while(k.hasNext()){
			key = k.next();
			for(int i =0; i<carrierData.length; i++){
				if(carrierData[i].toLowerCase().endsWith(carrier.get(key).name)){
					// The key must be numeric; parseInt throws NumberFormatException otherwise,
					// and nothing here catches it.
					carrierId = Integer.parseInt(key);				
					return carrierId;
				}
				if(carrierData[i].toLowerCase().startsWith(carrier.get(key).name)){
					carrierId = Integer.parseInt(key);				
					return carrierId;
				}
				if(carrierData[i].equalsIgnoreCase(" "+ carrier.get(key).name+ " ")){
					carrierId = Integer.parseInt(key);
					return carrierId;
				}
			}
		}
		return carrierId;

	}

	/**
	 * Returns -1 without looking when appId is -1, the not-found value of getApplicationId. There
	 * is no break, so if two versions share a name (ignoring case) the last one in iteration order
	 * is returned.
	 */
	public int getApplicationVersionId(String appVersion, int appId)
	{	
		int appVersionId = -1;
		if(appId == -1)
			return appVersionId;

		if(app.containsKey(""+appId)){
			Iterator<String> k = app.get(""+appId).versions.keySet().iterator();
			String key;
			while(k.hasNext()){
				key = k.next();
				if(appVersion.equalsIgnoreCase(app.get(""+appId).versions.get(key).name)){
					 appVersionId = Integer.parseInt(key);
				}
			}
		}

		return appVersionId;
	}

	/**
	 * Any exception, including a null app map or a non-numeric key, is caught and yields -1, so
	 * the result can go straight into getApplicationVersionId.
	 */
	public int getApplicationId(String appName)
	{
		int appId = -1;
		try{
			Iterator<String> k = app.keySet().iterator();
			String key;
			while(k.hasNext()){
				key = k.next();
				System.out.println("here Applications are" + app.get(key).name);
				if(appName.equalsIgnoreCase(app.get(key).name)){
					appId = Integer.parseInt(key);
					break;

				}
			}
		}
		catch(Exception ex){			
			appId = -1;
		}

		return appId;
	}

	/**
	 * Requires the manufacture section; the first case-insensitive name match in iteration order
	 * is returned.
	 */
	public int getDeviceManufacturerId(String manufacturerName)
	{
		int manuf_id = -1;
		Iterator<String> k = null;
		k = manufacture.keySet().iterator();
		String key;
		while(k.hasNext()){
			key = k.next();
			if(manufacturerName.equalsIgnoreCase(manufacture.get(key).name)){
				manuf_id = Integer.parseInt(key);				
				break;
			}
		}
		return manuf_id;
	}
	
	/**
	 * Works like getApplicationVersionId: -1 returns at once, an unknown manufacturer id gives -1,
	 * and with duplicate model names the last match wins.
	 */
	public int getDeviceModelId(int manufacturerId, String modelName){
		int modelId = -1;
		Iterator<String> k = null;

		if(manufacturerId == -1)
			return modelId;

		if(manufacture.containsKey(""+manufacturerId)){
			k = manufacture.get(""+manufacturerId).models.keySet().iterator();
			String key;	
			while(k.hasNext()){
				key = k.next();
				if(modelName.equalsIgnoreCase(manufacture.get(""+manufacturerId).models.get(key).name)){
					modelId = Integer.parseInt(key);				
				}
			}
		}
		return modelId;
	}
	/**
	 * Logs the whole connection-type map before matching; requires the conType section to have
	 * been present.
	 */
	public int getConnectionTypeId(String conName)
	{
		int connId = -1;
		Iterator<String> k = null;
		Log.i("conName", conType.toString());
		k = conType.keySet().iterator();
		String key;
		while(k.hasNext()){
			key = k.next();
			if(conName.equalsIgnoreCase(conType.get(key).name)){
				connId = Integer.parseInt(key);				
				break;
			}
		}
		return connId;

	}
	/**
	 * A null or empty country returns 0 before geoMap is touched, so the geo section is needed
	 * only for non-empty input. The not-found result here is 0, not -1 as in the other lookups.
	 */
	public int getGeoId(String geoCountry)
	{
		int geoId = 0;
		Iterator<String> k = null;
		if (geoCountry == null)
			return geoId;
		if (geoCountry.equals(""))
			return geoId;

		k = geoMap.keySet().iterator();
		String key;
		while(k.hasNext()){
			key = k.next();
			if(geoCountry.equalsIgnoreCase(geoMap.get(key).name)){	
				geoId = Integer.parseInt(key);				
				break;
			}
		}
		return geoId;
	}
	/**
	 * A null country or city returns -1 before any location rows are loaded.
	 */
	public int getLocationId(Context context, int geoId,String Country,String City) throws IOException{
		int id = -1;
		String line="";
		String[] locationMap;
		if(Country == null || City == null)
			return id;

		locationMap = NvAssets.getLocationData();

		// Normalises both spellings to "USA" so the comparisons and fallbacks below only need one
		// name.
		if(Country.equalsIgnoreCase("US") || Country.equalsIgnoreCase("United States"))
			Country ="USA";
		if(Country.equalsIgnoreCase("USA") && City.equals("")){

			return 1;
		}
		// An empty city returns the fixed ids 1 for USA and 132 for india; other countries with an
		// empty city fall through to the row scan.
		if(City.equals("")){
			if(Country.equalsIgnoreCase("USA"))
				return 1;
			else if(Country.equalsIgnoreCase("india"))
				return 132;
		}
		// each line: id,country,city
		for(int i=0;i< locationMap.length;i++)
		{       line =locationMap[i];
		// The -1 limit keeps trailing empty fields, so a row such as "5,Chile," yields str[2]
		// equal to "" and that country-only row matches any city. Every row needs at least three
		// fields or str[2] throws. Country compares case-insensitively, city exactly, and the
		// first matching row wins.
		String[] str = line.split(",", -1);       
		if(Country.equalsIgnoreCase(str[1]) && (str[2].equals(City) || str[2].equals("")))
		{
			id = Integer.parseInt(str[0]);
			System.out.println("the value of the id in metadata is  " + id );
			break;

		}                     

		}  
	// When no row matched, USA and india still get their fixed ids and other countries return -1.
	// Example: Country "US" with City "Springfield" and no matching row becomes USA and returns 1.
	if(id == -1){
	if(Country.equalsIgnoreCase("USA")){
		return 1;
	}
	else if(Country.equalsIgnoreCase("india")){
		return 132;
		}
	}
	return id;
	}
}
