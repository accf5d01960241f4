/*
 * Carries the fields of a server reply: a result code that is SUCCESS or UNAUTHENTICATED_REQUEST,
 * an error string, ETAG, SID, location id, geo id and access type, each behind plain accessors.
 * AuthResponse adds a configuration URL and ConfigResponse a configuration string; both inherit
 * every base field, so one object holds the common status together with its own payload.
 */
package com.dorrerio.obbebex.service;

public class NvResponse {

	NvResponseCode code; 
	String errString;
	String ETAG;
    String lts;
    String SID;
    int location_id;
    int geoId;
    int accesstype;
    
    
    
	   public String getSID() {
		return SID;
	}

	public void setSID(String sid) {
		this.SID = sid;
	} 
	
	public int getaccesstype() {
		return accesstype;
	}

	public void setaccesstype(int accesstype) {	
		this.accesstype = accesstype;
	}
	
	public int getgeoId() {
		return geoId;
	}

	public void setgeoId(int geoId) {
		this.geoId = geoId;
	}
	
    public void setlocation_id(int location_id){
    	this.location_id = location_id;
    }
	public int getlocation_id(){
		return location_id;
	}
    
	public String getETAG() {
		
		return ETAG;
	}
	public void setETAG(String string) {
		ETAG = string;
		
	}
	public enum NvResponseCode{
		SUCCESS,
		UNAUTHENTICATED_REQUEST
   	}
	
	public NvResponseCode getCode() {
		return code;
	}
	public void setCode(NvResponseCode code) {
		this.code = code;
	}
	public String getErrString() {
		return errString;
	}
	public void setErrString(String errString) {
		this.errString = errString;
	}
	
	
   public static class AuthResponse extends NvResponse{
        String config_url;

		public String getConfig_url() {
			return config_url;
		}

		public void setConfig_url(String config_url) {
			this.config_url = config_url;
		}
    }
	
   public static class ConfigResponse extends NvResponse{
      String config;

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
     
	
   }

	
	

}
