/*
 * Collects named parameters for one webservice action and serializes them into a JSON string for
 * the POST body. The action itself is stored as the "action" parameter, so it always appears in
 * the body. Nested Hashtables become JSON objects and ArrayLists become JSON arrays.
 */
package de.quataro.amedes.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request class for webservice calls. Add all POST parameter for a given action with addParameter().
 * 
 */

public class WebserviceRequest {
	/**
	 * Hashtable rejects null keys and values with a NullPointerException. Adding a key a second
	 * time replaces the earlier value, including "action".
	 */
	private Hashtable<String, Object> parameters;
	private String action;
	
	/**
	 * This form adds username and password besides the "action" entry.
	 */
	public WebserviceRequest(String action, String username, String password){
		// The action is kept in a separate field as well, so that getAction and logging do not
		// need to read the map.
		this.action=action;
		
		parameters=new Hashtable<String,Object>();
		
		this.addParameter("action", action);
		this.addParameter("username", username);
		this.addParameter("password", password);
	}
	
	public WebserviceRequest(String action){
		this.action=action;
		
		parameters=new Hashtable<String,Object>();
		
		this.addParameter("action", action);
	}
	
	public void addParameter(String key, Object value){
		this.parameters.put(key, value);
	}
	
	public String getPostData(){
		JSONObject json=new JSONObject();
		Object value;
		
		// Hashtable defines no key order, so the order of keys in the JSON output is not fixed.
		Iterator<String> iterator=this.parameters.keySet().iterator();
		
		while(iterator.hasNext()){
			String key=iterator.next();
			value=parameters.get(key);
			try{
				Log.d(WebserviceRequest.class.getName() , "Getting parameter: "+key);
				// Nested maps are read as String to String, so each sub-value becomes a JSON
				// string.
				if(value instanceof Hashtable<?,?>){
					JSONObject subJson=new JSONObject();
					
					Hashtable<String,String> subMap=(Hashtable<String,String>)value;
					
					Enumeration<String> subKeys=subMap.keys();
					
					while(subKeys.hasMoreElements()){
						String subKey=subKeys.nextElement();
						String subValue=subMap.get(subKey);
						
						subJson.put(subKey, subValue);
					}
					
					json.put(key, subJson);
				}
				else if(value instanceof ArrayList<?>){
					JSONArray subJsonArray=new JSONArray();
					ArrayList<String> subList=(ArrayList<String>)value;
					
					for(int i=0;i<subList.size();i++){
						subJsonArray.put(subList.get(i));
					}
					json.put(key, subJsonArray);
				}
				else{
					// Other values go straight to JSONObject.put, so numbers and booleans stay
					// JSON numbers and booleans.
					json.put(key, value);
				}
			}
			catch(JSONException e){
				// A key whose value JSONObject rejects is dropped, and the remaining keys are
				// still serialized.
				continue;
			}
		}		
		String post=json.toString();
		
		// post data may hold credentials, so only the action is logged
		Log.d(WebserviceRequest.class.getName() , "Post data created for action: "+action);
		
		return post;
	}
	
	public String getAction(){
		return this.action;
	}
}
