/*
 * Parses a webservice reply once and gives access to its "Result", "Body" and "Timestamp" fields.
 * A parse failure is logged and not thrown. Each accessor then returns null, and
 * isActionSuccessful returns false, so callers only need to check success.
 */
package de.quataro.amedes.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for webservice response objects. Depending on the webservice action response differ.
 * 
 */

public class WebserviceResponse {
	public static final String RESPONSE_RESULT_OK="OK";
	public static final String RESPONSE_RESULT_FAILED="FAILED";
	public static final String RESPONSE_RESULT_CONNECTION_ERROR="CONNECTION_ERROR";
	public static final String RESPONSE_RESULT_EMAIL_EXISTS="EMAIL_EXISTS";
	public static final String RESPONSE_RESULT_PARTNER_CODE_INVALID="PARTNER_CODE_INVALID";
	public static final String RESPONSE_RESULT_ACCESS_DENIED="ACCESS_DENIED";
	public static final String RESPONSE_RESULT_CONTRACT_EXPIRED="CONTRACT_EXPIRED";
	
	/**
	 * This stays null when the constructor fails to parse its input.
	 */
	private JSONObject jsonObject;
	
	
	/**
	 * Parse errors are caught here, so construction always succeeds even on malformed input.
	 */
	public WebserviceResponse(String json){
		try{
			this.jsonObject=new JSONObject(json);
			
			Log.d(WebserviceResponse.class.getName() , "Json string loaded from response");
		}
		catch(JSONException e){
			Log.e(WebserviceResponse.class.getName() , "Error parsing json string: "+e.getMessage());
		}
		catch(Exception e){
			Log.e(WebserviceResponse.class.getName() , "Unknown exception while parsing json: "+e.getMessage());
		}
	}
	
	/**
	 * Returns null when the field is missing or has the wrong type. It also returns null when
	 * parsing failed, because the NullPointerException from the null jsonObject is caught by the
	 * generic handler.
	 */
	public String getResult(){
		try{
			return this.jsonObject.getString("Result");
		}
		catch(JSONException e){
			Log.e(WebserviceResponse.class.getName() , "Error parsing json string: "+e.getMessage());
		}
		catch(Exception e){
			Log.e(WebserviceResponse.class.getName() , "Unknown exception while parsing json: "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns null when "Body" is missing or is not an array. The update callbacks pass this value
	 * straight to storage.
	 */
	public JSONArray getBodyList(){
		try{
			return this.jsonObject.getJSONArray("Body");
		}
		catch(JSONException e){
			Log.e(WebserviceResponse.class.getName() , "Error parsing json string: "+e.getMessage());
		}
		catch(Exception e){
			Log.e(WebserviceResponse.class.getName() , "Unknown exception while parsing json: "+e.getMessage());
            e.printStackTrace();
        }
		return null;
	}

	/**
	 * Reads the "Timestamp" field as a string, or returns null under the same rules as getResult.
	 */
	public String getVersion(){
        try{
            return this.jsonObject.getString("Timestamp");
        }
        catch(JSONException e){
            Log.e(WebserviceResponse.class.getName() , "Error parsing json string: "+e.getMessage());
        }
        catch(Exception e){
            Log.e(WebserviceResponse.class.getName() , "Unknown exception while parsing json: "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * The comparison is case-sensitive. A null result gives false, because "OK".equals(null) is
	 * false; for example, unparseable JSON gives false.
	 */
	public boolean isActionSuccessful(){
		return RESPONSE_RESULT_OK.equals(this.getResult());
	}
}
