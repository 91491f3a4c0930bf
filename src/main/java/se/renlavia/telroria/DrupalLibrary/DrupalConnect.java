/*
 * Talks to a remote REST service and a few plain HTTP endpoints on the same site. Login, logout,
 * taxonomy fetches and node saves are POSTs through one shared DrupalServices instance. The
 * favorite-team, team and event lookups GET a marked-up text reply and cut it apart with string
 * searches into JSONArrays of name, nid and visible entries. getCitiesAndSportsTags reads a
 * navigation JSON file and fills the app object's city and sport tag lists. Most methods catch
 * their own errors, report them through Toolbox.showDebugInfo, and return null, empty or partial
 * results; saveNode instead throws.
 */
package se.renlavia.telroria.DrupalLibrary;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.renlavia.telroria.TelroriaApp;
import se.renlavia.telroria.Utils.Toolbox;

public class DrupalConnect {

	/**
	 * Name and nid of the team that getFavoriteTeams adds to its result when the server does not
	 * return it.
	 */
	public static final String defaultFavoriteTeamName = "Sport i Sverige";
	public static final String defaultFavoriteTeamNID = "419"; //Sport i Sverige
	
	/**
	 * Base address; each service path below is appended to it.
	 */
	private static final String DRUPAL_SERVICES_URL = "https://www.teamfeed.example/rest_mobile";
	private static final String LOGIN_SERVICE = "/user/login";
	private static final String LOGOUT_SERVICE = "/user/logout";
	private static final String NODE_ADD_SERVICE = "/node";
	private static final String TAXONOMY_GET_SERVICE = "/taxonomy_vocabulary/getTree";
	
	/**
	 * Each of these prefixes is followed by a user ID and "?xml=1" to build a request URL.
	 */
	private static final String getFavoriteTeams = "http://www.teamfeed.example/getfav/";
	private static final String getValjLag = "http://www.teamfeed.example/getteam/";
	private static final String getEvents = "http://www.teamfeed.example/getevent/";
	
	/**
	 * One instance serves every call, including postWithCookies.
	 */
	private DrupalServices drupalServices = new DrupalServices();
	
    /**
     * Posts username and password as a map and parses the reply body as a JSON object; any
     * failure, including a body that is not JSON, gives null.
     */
    public JSONObject login(String username, String password) {

    	JSONObject result = null;
    	
    	Map<String, Object> data = new HashMap<String, Object>();
    	data.put("username", username);
    	data.put("password", password);
    	
    	try {
	    	ServicesResponse servResponse = drupalServices.post(DRUPAL_SERVICES_URL+LOGIN_SERVICE, data);
	    	result = new JSONObject(servResponse.getResponseBody());
    	} catch (Exception e) {
    		e.printStackTrace();  		
    		Toolbox.showDebugInfo("message_login_error", e.getMessage());	
    	}
    	
		return result;
    }
    	
    /**
     * Failures are only printed; the caller gets no sign that logout did not happen.
     */
    public void logout() {
    	Map<String, Object> data = new HashMap<String, Object>();
        data.put("method", "user.logout");
        try {
			drupalServices.post(DRUPAL_SERVICES_URL+LOGOUT_SERVICE, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

    /**
     * Posts the vocabulary ID as "vid" and expects a JSON array body; returns null if the request
     * or the parse fails.
     */
    public JSONArray getTaxonomyTree(String vocabID) {
    	
    	JSONArray result =  null;
    	
    	Map<String, Object> data = new HashMap<String, Object>();
    	data.put("vid", vocabID);
    	
    	try {
	    	ServicesResponse servResponse = drupalServices.post(DRUPAL_SERVICES_URL+TAXONOMY_GET_SERVICE, data);
	    	result = new JSONArray(servResponse.getResponseBody());
    	} catch (Exception e) {
    		e.printStackTrace();  		
    		Toolbox.showDebugInfo("message_taxonomy_error", e.getMessage());	
    	}
    	
    	return result;
    }
    
    /**
     * Wraps the node under a "node" key, posts it as a JSON string and returns the "nid" from the
     * reply. Any failure is rethrown, so a normal return always carries the parsed nid.
     */
    public int saveNode(JSONObject jsonNode) throws Exception {
    	
    	int nid =0; 
    	
    	try {
	    	JSONObject object = new JSONObject();
	    	// Parsing the node's text builds a separate object, so the caller's JSONObject is not
	    	// placed inside the wrapper.
	    	object.put("node", new JSONObject(jsonNode.toString()));
	    	
	    	try {
		    	ServicesResponse servResponse = drupalServices.post(DRUPAL_SERVICES_URL+NODE_ADD_SERVICE, object.toString());
		    	JSONObject responseObject = new JSONObject(servResponse.getResponseBody());
		    	nid = responseObject.getInt("nid"); 
	    	} catch (Exception e) {
	    		e.printStackTrace();  		
	    		Toolbox.showDebugInfo("message_node_error", e.getMessage());
	    		throw new Exception(e);
	    	}
	    	
    	} catch (Exception e) {
    		throw new Exception(e);
    	}
    	
    	return nid;
    }
	
    /**
     * Fetches a URL with a GET and returns the whole body, or an empty string if anything fails.
     * Each line read gets "\n" appended, so line endings become "\n" and the text ends with one.
     */
    public String getStringFromUrl(String url, boolean useLatinEncoding) {
    	
    	String jsonString = "";
    	InputStream in = null;
    	
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			
			in = response.getEntity().getContent(); //Get the data in the entity
								
			//decode as ISO8859-1 when requested, otherwise as UTF-8
			String textEncoding = "UTF-8";
			if (useLatinEncoding) {
				// "ISO8859_1" is an encoding name that InputStreamReader accepts.
				textEncoding = "ISO8859_1";
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, textEncoding));
	        StringBuilder str = new StringBuilder();
	        String line = null;
	        while((line = reader.readLine()) != null)
	        {
	        	str.append(line + "\n");
	        }
	    	jsonString = str.toString();
		} catch (Exception e) {
		      Log.i("urlParserException", e.getMessage());
		} finally {
			// closed whether reading succeeds or not
			if (in != null) try { in.close(); } catch (Exception e) {}
		}
		
	    return jsonString;
    }
    
    /**
     * Replaces the four tag lists with empty ones before fetching, so after a failure they stay
     * empty or partly filled. Regions are read three levels deep into citiesLevel1, 2 and 3 with
     * vid 10, and sports two levels deep into one list with vid 5. Each child's parentID is its
     * parent's tagID, and depth counts from 0 at the top level.
     */
    public void getCitiesAndSportsTags(TelroriaApp delegate){
    	//get the tags for cities and sports from the navigation JSON and store them in the app
        delegate.citiesLevel1Tags = new ArrayList<DrupalTaxonomyObject>();
        delegate.citiesLevel2Tags = new ArrayList<DrupalTaxonomyObject>();
        delegate.citiesLevel3Tags = new ArrayList<DrupalTaxonomyObject>();
        
        delegate.sportsLevel1And2Tags = new ArrayList<DrupalTaxonomyObject>();
                
		try {
			
			String service = "http://www.teamfeed.example/sites/all/modules/teamfeed/teamfeed_navigation/json/navigation.json";

			//decoded as ISO8859-1
			String servResponse = this.getStringFromUrl(service, true);
	    	
	    	// An empty string from a failed fetch makes this throw, which ends the method in the
	    	// catch below with all lists empty.
	    	JSONObject auxObject = new JSONObject(servResponse);
	    	
	    	//now parse the JSON...
	    	JSONObject jo1;
	    	JSONObject jo2;
	    	JSONObject jo3;
	    	DrupalTaxonomyObject to;
	    	DrupalTaxonomyObject to2;
	    	DrupalTaxonomyObject to3;
	    	JSONArray childLevel1;
			JSONArray childLevel2;
			
	    	JSONArray arrayRegions = auxObject.getJSONObject("regions").getJSONArray("items");
	    	
	    	for (int i = 0; i < arrayRegions.length(); i++) {
	    		jo1 = arrayRegions.getJSONObject(i);	    		
	    		to = new DrupalTaxonomyObject();
	    		to.setTagName(jo1.getString("name").toString());
	    		to.setSuffix(jo1.getString("suffix").toString());
	    		// IDs arrive as strings and are parsed; a non-numeric id throws and stops parsing
	    		// of every entry after it.
	    		to.setTagID(Integer.parseInt(jo1.getString("id").toString()));
	    		to.setTagDescription("");
	    		to.setVid(10);
	    		to.setWeight(0);
	    		to.setDepth(0);
	    		to.setParentID(0);
	    		to.setSelected(false);

	    		delegate.citiesLevel1Tags.add(to);
	    		
	    		childLevel1 = null;
	    		// getJSONArray throws when "items" is missing or is not an array, so a null here
	    		// marks a node with no children.
	    		try {
	    			childLevel1 = jo1.getJSONArray("items");
	    		} catch (Exception e) {
	    			
	    		}
	    		
	    		if (childLevel1 != null) {
	    		
		    		//parse level 2
		    		for (int j = 0; j < childLevel1.length(); j++) {
		    			jo2 = childLevel1.getJSONObject(j);
		    			
		        		to2 = new DrupalTaxonomyObject();
		        		to2.setTagName(jo2.getString("name").toString());
		        		to2.setSuffix(jo2.getString("suffix").toString());
		        		to2.setTagID(Integer.parseInt(jo2.getString("id").toString()));
		        		to2.setTagDescription("");
		        		to2.setVid(10);
		        		to2.setWeight(0);
		        		to2.setDepth(1);
		        		// Links each second-level city to the top-level entry whose items contain
		        		// it.
		        		to2.setParentID(to.getTagID());
		        		to2.setSelected(false);

		        		delegate.citiesLevel2Tags.add(to2);	
		        		
			    		childLevel2 = null;
			    		try {
			    			childLevel2 = jo2.getJSONArray("items");
			    		} catch (Exception e) {
			    			
			    		}		    		
			    		if (childLevel2 != null) {	    		
				    		//parse level 3
				    		for (int k = 0; k < childLevel2.length(); k++) {
				    			jo3 = childLevel2.getJSONObject(k);
				    			
				    			to3 = new DrupalTaxonomyObject();
				    			to3.setTagName(jo3.getString("name").toString());
				    			to3.setSuffix(jo3.getString("suffix").toString());
				    			to3.setTagID(Integer.parseInt(jo3.getString("id").toString()));
				    			to3.setTagDescription("");
				    			to3.setVid(10);
				    			to3.setWeight(0);
				    			to3.setDepth(2);
				    			// Third-level cities point to their second-level parent, not to
				    			// the top level.
				    			to3.setParentID(to2.getTagID());
				    			to3.setSelected(false);
		        		
				    			delegate.citiesLevel3Tags.add(to3);	
				    		}
			    		}	
	    		
		    		}
	    		}	
	    	}
	    	
	    	// Sports are read after all regions, so a failure while parsing regions leaves the
	    	// sports list empty.
	    	JSONArray arraySports = auxObject.getJSONObject("sports").getJSONArray("items");
	    	
	    	for (int i = 0; i < arraySports.length(); i++) {
	    		jo1 = arraySports.getJSONObject(i);	    		
	    		to = new DrupalTaxonomyObject();
	    		to.setTagName(jo1.getString("name").toString());
	    		to.setSuffix(jo1.getString("suffix").toString());
	    		to.setTagID(Integer.parseInt(jo1.getString("id").toString()));
	    		to.setTagDescription("");
	    		to.setVid(5);
	    		to.setWeight(0);
	    		to.setDepth(0);
	    		to.setParentID(0);
	    		to.setSelected(false);

	    		delegate.sportsLevel1And2Tags.add(to);
	    		
	    		childLevel1 = null;
	    		try {
	    			childLevel1 = jo1.getJSONArray("items");
	    		} catch (Exception e) {
	    			
	    		}
	    		
	    		if (childLevel1 != null) {
	    		
		    		//parse level 2
		    		for (int j = 0; j < childLevel1.length(); j++) {
		    			jo2 = childLevel1.getJSONObject(j);
		    			
		        		to2 = new DrupalTaxonomyObject();
		        		to2.setTagName(jo2.getString("name").toString());
		        		to2.setSuffix(jo2.getString("suffix").toString());
		        		to2.setTagID(Integer.parseInt(jo2.getString("id").toString()));
		        		to2.setTagDescription("");
		        		to2.setVid(5);
		        		to2.setWeight(0);
		        		to2.setDepth(1);
		        		to2.setParentID(to.getTagID());
		        		to2.setSelected(false);

		        		// Children are added to the same list right after their parent, so the
		        		// list holds each sport followed by its sub-sports; any deeper "items" are
		        		// not read.
		        		delegate.sportsLevel1And2Tags.add(to2);			        		
		    		}	    		
	    		}	
	    	}
   	
		} catch (Exception e) {
            e.printStackTrace();  		
    		Toolbox.showDebugInfo("parsing_locations_sports", e.getMessage());
		};
    }
    
    /**
     * Sends a request the caller has built through the shared instance; IOException reaches the
     * caller.
     */
    public ServicesResponse postWithCookies(HttpPost request) throws IOException {
    	return drupalServices.postCustom(request);
    }
    
    /**
     * Gets the user's favorite teams as a JSONArray of objects with "name", "nid" and "visible"
     * strings. If an error stops the parse, the entries already built are kept, and the default
     * team is still appended when it was not among them.
     */
    public JSONArray getFavoriteTeams(String userID) {
    	
    	JSONArray result = new JSONArray();
    	boolean defaultTeamFound = false;
    	
    	String urlPath = DrupalConnect.getFavoriteTeams + userID + "?xml=1";
    	
    	try {
    		//get xml:
        	ServicesResponse servResponse = drupalServices.getRequest(urlPath);
        	
        	String resultText = servResponse.getResponseBody();
        	// Only the text inside the favs element is kept; each loop pass consumes one fav
        	// element from it.
        	resultText = Toolbox.getStringBetween(resultText, "<favs>", "</favs");
        	
        	String currentName = null;
        	String currentNID = null;
        	String auxString = null;
        	
        	// Loops until nothing but whitespace remains after the last fav element.
        	while (resultText.trim().equals("") == false) {
        		//parse all the team inside this xml
        		auxString = Toolbox.getStringBetween(resultText, "<fav>", "</fav>");
            	currentName = Toolbox.getStringBetween(auxString, "*name*", "*name*");
            	currentNID = Toolbox.getStringBetween(auxString, "*nid*", "*nid*").trim();
            	//now "chop the resultText"
            	resultText = resultText.substring(resultText.indexOf("</fav>") + 6);
            	
            	JSONObject auxObject = new JSONObject();            	
            	// Only the &amp; and &quot; entities are unescaped.
            	auxObject.put("name", currentName.replace("&amp;", "&").replace("&quot;", "\"").trim());
            	auxObject.put("nid", currentNID.trim());
            	// The nid was trimmed above so that surrounding whitespace does not stop the match
            	// with "419"; only the default team is marked visible.
            	if (currentNID.equals(DrupalConnect.defaultFavoriteTeamNID)) {
            		auxObject.put("visible", "1");
            	} else {
            		auxObject.put("visible", "0");
            	}
            	
            	result.put(auxObject);
            	
            	if (currentNID.equals(DrupalConnect.defaultFavoriteTeamNID)) {
            		//the default team was returned by the server
            		defaultTeamFound = true;
            	}            	
        	}	
    	} catch (Exception e) {
    		e.printStackTrace();  	
    		Toolbox.showDebugInfo("message_favteam_error", e.getMessage());
    	}
    	
    	//need to add the favorite team "Sport i sverige" if it was not returned yet...
    	if (defaultTeamFound == false) {
    		try {
	    		JSONObject auxObject = new JSONObject();            	
	        	auxObject.put("name", defaultFavoriteTeamName);
	        	auxObject.put("nid", defaultFavoriteTeamNID);
	        	auxObject.put("visible", "1");
	        	result.put(auxObject);
    		} catch (Exception e) {
 	    		e.printStackTrace();  		
 	    		Toolbox.showDebugInfo("message_favteam_error", e.getMessage());
 	    	
    		}
    	}
    	   	
    	return result;	
    }
    
    /**
     * Same parse as getFavoriteTeams on the team endpoint, but every entry is marked not visible
     * and no default team is added. Failures return whatever was parsed before the error.
     */
    public JSONArray getValjLag(String userID) {
    	
    	JSONArray result = new JSONArray();
    	
    	String urlPath = DrupalConnect.getValjLag + userID + "?xml=1";
    	
    	try {
    		//get xml:
        	ServicesResponse servResponse = drupalServices.getRequest(urlPath);
        	
        	String resultText = servResponse.getResponseBody();
        	resultText = Toolbox.getStringBetween(resultText, "<favs>", "</favs");
        	
        	String currentName = null;
        	String currentNID = null;
        	String auxString = null;
        	
        	while (resultText.trim().equals("") == false) {
        		//parse all the team inside this xml
        		auxString = Toolbox.getStringBetween(resultText, "<fav>", "</fav>");
            	currentName = Toolbox.getStringBetween(auxString, "*name*", "*name*");
            	currentNID = Toolbox.getStringBetween(auxString, "*nid*", "*nid*");
            	//now "chop the resultText"
            	resultText = resultText.substring(resultText.indexOf("</fav>") + 6);
            	
            	JSONObject auxObject = new JSONObject();            	
            	auxObject.put("name", currentName.replace("&amp;", "&").replace("&quot;", "\"").trim());
            	auxObject.put("nid", currentNID.trim());
            	auxObject.put("visible", "0");
            	result.put(auxObject);
        	}
        	
    	} catch (Exception e) {
    		e.printStackTrace();  	
    		Toolbox.showDebugInfo("message_favteam_error", e.getMessage());
    	}
    	
    	return result;	
    }
    
    /**
     * Same parse as getValjLag on the event endpoint: every entry is marked not visible, and a
     * failure keeps the entries already parsed.
     */
    public JSONArray getEvents(String userID) {
    	
    	JSONArray result = new JSONArray();
    	
    	String urlPath = DrupalConnect.getEvents + userID + "?xml=1";
    	
    	try {
    		//get xml:
        	ServicesResponse servResponse = drupalServices.getRequest(urlPath);
        	
        	String resultText = servResponse.getResponseBody();
        	resultText = Toolbox.getStringBetween(resultText, "<favs>", "</favs");
        	
        	String currentName = null;
        	String currentNID = null;
        	String auxString = null;
        	
        	while (resultText.trim().equals("") == false) {
        		//parse all the events inside this xml
        		auxString = Toolbox.getStringBetween(resultText, "<fav>", "</fav>");
            	currentName = Toolbox.getStringBetween(auxString, "*name*", "*name*");
            	currentNID = Toolbox.getStringBetween(auxString, "*nid*", "*nid*");
            	//now "chop the resultText"
            	resultText = resultText.substring(resultText.indexOf("</fav>") + 6);
            	
            	JSONObject auxObject = new JSONObject();            	
            	auxObject.put("name", currentName.replace("&amp;", "&").replace("&quot;", "\"").trim());
            	auxObject.put("nid", currentNID.trim());
            	auxObject.put("visible", "0");
            	
            	result.put(auxObject);
        	}	
        	
    	} catch (Exception e) {
    		e.printStackTrace();  	
    		Toolbox.showDebugInfo("message_favteam_error", e.getMessage());
    	}
    	
    	return result;	
    }
}
