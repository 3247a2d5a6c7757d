/*
 * Wraps the OpenAI Assistants REST endpoints for assistants, files, vector stores, threads,
 * messages and runs. Each request uses its own HttpURLConnection with a bearer key, and most
 * requests also send an assistants=v2 beta header. Every request method first calls setAPIKey,
 * then builds a URL from the configurable base, sends an optional JSON body and reads the whole
 * reply. The parsed JSONObject goes to a private create...Object factory that builds the matching
 * model object. The resolved key and the ownAPIKey flag are shared instance state, and ownAPIKey
 * changes what listAssistants returns. Errors are logged and become null or false, except in
 * uploadFile, which also throws IOException.
 */
package melbetix.ai.chatgpt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

import melbetix.AppPreferences;
import melbetix.EncryptUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistantAPI
{
    /**
     * Each endpoint root is fixed when the instance is built: the melbetix.openai.url system
     * property, or the public API host when that property is unset, followed by a /v1 path.
     * Setting the property after construction has no effect on an existing instance. The base
     * should not end in a slash, because the paths are appended exactly as written.
     */
    private String assistantsURL = System.getProperty("melbetix.openai.url", "https://api.openai.com") + "/v1/assistants";
    private String filesURL = System.getProperty("melbetix.openai.url", "https://api.openai.com") + "/v1/files";
    private String threadsURL = System.getProperty("melbetix.openai.url", "https://api.openai.com") + "/v1/threads";
    private String vectorStoresURL = System.getProperty("melbetix.openai.url", "https://api.openai.com") + "/v1/vector_stores";
    
    /**
     * Bearer token for every request. It stays null until setAPIKey finds a non-empty key, and is
     * then kept for the life of the instance, so a key changed later in AppPreferences is not
     * picked up by this object.
     */
    private String APIKey;
    
    /**
     * True when the key comes from the user's preferences, and false once setAPIKey has taken the
     * license fallback. listAssistants reads it to decide whether to filter assistants by user ID.
     */
    private boolean ownAPIKey = true;
    
    private int statusCode = -1;
    
    /**
     * Fetches one vector store by ID with GET and returns it as built by createVectorStoreObject.
     * It returns null when no key is available, when the server answers with an error status, or
     * when the reply is not the expected JSON. On an error status getInputStream throws
     * IOException, which is logged.
     */
    public VectorStore retrieveVectorStore(String storeID)
    {
        setAPIKey();
        // The same guard opens every request method: with no preferences key and no active
        // license, nothing is sent and the method returns its empty result.
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        VectorStore vstore = null;
        
        // The ID is appended without URL encoding, so it must already be safe in a path; a null ID
        // turns into the text null in the path.
        String storeURL = vectorStoresURL + "/" + storeID;
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            // Building the URL can throw MalformedURLException, an IOException subclass, which the
            // first catch below logs.
            con = (HttpURLConnection)(new URL(storeURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            // Since getOutputStream is never called here, the request still goes out as a GET.
            con.setDoOutput(true);

            // getContentEncoding reports the Content-Encoding header. When that header is absent
            // the reply is decoded as UTF-8; when it is present its value is used as the charset
            // name for the reader.
            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            // getInputStream sends the request and waits for the reply. For HTTP error statuses it
            // throws IOException, so the catch below handles both network failures and API error
            // replies.
            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            // Lines are joined with no separator, which JSON parsing tolerates because line breaks
            // are only whitespace between tokens. A reply with no lines leaves the Optional empty,
            // and get() then throws NoSuchElementException; that is neither an IOException nor a
            // JSONException, so it reaches the caller.
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Retrieve vector store");
            JSONObject response = new JSONObject(outputString);

            // Parsing happens before the connection is released in finally, so a JSONException
            // from the factory is logged like a bad reply and vstore stays null.
            vstore = createVectorStoreObject(response);
        }
        catch (IOException ex)
        {
            // Logged with no message, and vstore stays null, so the caller gets the same result as
            // for a missing key.
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // disconnect is called on every path, including after an exception was thrown before
            // the body was read.
            if (con != null)
                con.disconnect();
        }
        
        return vstore;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Reports the flag as last set by setAPIKey. Before the first request it is still true, even
     * if the fallback key will end up being used.
     */
    public boolean isMyAPIKey()
    {
        return ownAPIKey;
    }

    /**
     * Resolves the key lazily, and only while none is held. The preferences key wins. If it is
     * empty and a license is active, EncryptUtils.decodeKey turns the encoded string into the key
     * and ownAPIKey becomes false. If neither source yields a non-empty key, APIKey stays null and
     * the next call tries again.
     */
    private void setAPIKey()
    {
        if (APIKey == null || APIKey.length() == 0)
        {
            String key = AppPreferences.chatGPTAPIKey;
            if (key == null || key.length() == 0)
            {
                // Licensed users without their own key fall back to the bundled key
                if (AppPreferences.hasActiveLicense())
                {
                    String ekey = "IxlCKjEHC1kEOBV3HSguInMvUC1wNzYCYiJdIiFYUUMUFwN+AAUbEjBZMSEVNBVTOSULDjUuN0c2BQRlJTsuGHEcIwAdGQxhFyJbDwQROTgUIQACEh4NMQUiMBdyIjV5Ij0OEyQSLD9xKDBjNSE2FjsBKAwEHCBbIzRCBQ4aIBMLCXkFFzhXPzkEVi4QOhNQOj4XOHQYLQNyJQ54E0c6DxonNDU=";
                    // If decodeKey returns null or an empty string, ownAPIKey is still false while
                    // APIKey remains unset. Requests are then skipped, but isMyAPIKey reports the
                    // fallback.
                    key = EncryptUtils.decodeKey(ekey, "KEY_PASSWORD_PLACEHOLDER");            
                    ownAPIKey = false;
                }
            }

            // Only a non-empty key is stored, so an empty result never blocks a retry on a later
            // call.
            if (key != null && key.length() > 0)
                APIKey = key;
        }
    }
    
    /**
     * Uploads a local file as multipart/form-data to the files endpoint with purpose assistants,
     * moving the progress bar as bytes are written. It returns the server's file record built by
     * createFileObject. Null comes back with no key, with a status below 400 other than 200, or
     * with unparseable JSON; network failures and HTTP error statuses reach the caller as
     * IOException. The returned record's ID is the fileID that createVectorStoreFile and
     * createAssistantFile take.
     */
    XFile uploadFile(File file, JProgressBar bar) throws IOException
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        XFile xfile = null;
        
        // file.length() is cast to int, so the bar maximum is right only for files under
        // Integer.MAX_VALUE bytes; the value drives only the bar, not the upload. A missing file
        // has length 0, and FileInputStream then throws FileNotFoundException, an IOException.
        int fileSize = (int)file.length();
        int bytesReadTotal = 0;
        
        // The bar runs from 0 to the byte count, is reset to 0 before each upload, and is updated
        // from whatever thread runs this method.
        bar.setMinimum(0);
        bar.setMaximum(fileSize);
        bar.setValue(0);
        bar.setStringPainted(true);
        
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        BufferedReader reader = null;

        // Fixed boundary marker: each part starts with --boundary, and the body ends with
        // --boundary--.
        String boundary = "*****";

        try
        {
            URL url = new URL(filesURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Authorization", "Bearer " + APIKey);

            connection.setDoOutput(true);
            connection.setDoInput( true);

            String purpose = "assistants";

            // Opening the output stream commits the request, so every header above must be set
            // before this call.
            outputStream = new DataOutputStream(connection.getOutputStream());
            
            // First part: the form field purpose with the value assistants. Each header block ends
            // with a blank line, CRLF CRLF, before its value.
            outputStream.writeBytes("--" + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"purpose\"\r\n\r\n");
            outputStream.writeBytes(purpose + "\r\n");
            
            outputStream.writeBytes("--" + boundary + "\r\n");
            // The second part carries the raw file bytes under the field name file. Only the base
            // name of the file is sent as filename, and the part has no Content-Type header of its
            // own.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n\r\n");

            fileInputStream = new FileInputStream(file);
            // Copies the file in 4096-byte chunks and advances the bar after each chunk. Example:
            // a 10,000-byte file reads 4096, 4096 and 1808 bytes, so the bar moves to 4096, 8192
            // and 10000.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
                bytesReadTotal += bytesRead;
                bar.setValue(bytesReadTotal);
            }

            // This CRLF ends the file part before the closing boundary; without it the final
            // marker would run straight into the file data.
            outputStream.writeBytes("\r\n");
            fileInputStream.close();

            outputStream.writeBytes("--" + boundary + "--\r\n");
            outputStream.flush();
            outputStream.close();

            // The reply is read before the code is checked. An error status therefore throws here
            // as an IOException, which this method does not catch. The reader uses the platform
            // default charset, not the reply's encoding.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                response.append(line);
            }
            reader.close();

            int responseCode = connection.getResponseCode();
            
            // Only exactly 200 is parsed; any other status that got past getInputStream, such as
            // 201, takes the else branch and leaves xfile null.
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                System.out.println("File uploaded successfully!");
                
                JSONObject responseJSON = new JSONObject(response.toString());
                
                xfile = createFileObject(responseJSON);
            }
            else
            {
                System.out.println("File upload failed. Response code: " + responseCode);
            }

            connection.disconnect();
        }
        catch(JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // Repeats the closes for the exception path, where the normal-path closes above were
            // skipped.
            if (outputStream != null)
                outputStream.close();
            if (fileInputStream != null)
                fileInputStream.close();
            if (reader != null)
                reader.close();
            if (connection != null)
                connection.disconnect();
        }
        
        return xfile;
    }
    
    /**
     * Deletes an uploaded file by ID and returns true only for status 200. getResponseCode returns
     * error statuses without throwing, so a 404 gives false with the code printed, while
     * connection failures are logged and also give false. No beta header is sent to the files
     * endpoint.
     */
    public boolean deleteUserFile(String id)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        HttpURLConnection con = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(filesURL + "/" + id)).openConnection();

            con.setRequestMethod("DELETE");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);

            int responseCode = con.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK)
                success = true;

            System.out.println("Delete user file. Response code: " + responseCode);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }
    
    /**
     * Detaches file fid from vector store vid with a DELETE on the store's files path; returns
     * true only on status 200.
     */
    public boolean deleteVectorStoreFile(String vid, String fid)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        HttpURLConnection con = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(vectorStoresURL + "/" + vid + "/files/" + fid)).openConnection();

            con.setRequestMethod("DELETE");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            int responseCode = con.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK)
                success = true;

            System.out.println("Delete vector store file. Response code: " + responseCode);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }
    
    /**
     * DELETE on the assistant's files path. Like createAssistantFile it sends the assistants=v1
     * beta header, where the other requests here send v2. Returns true only on status 200.
     */
    public boolean deleteAssistantFile(String aid, String fid)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        HttpURLConnection con = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(assistantsURL + "/" + aid + "/files/" + fid)).openConnection();

            con.setRequestMethod("DELETE");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v1");

            int responseCode = con.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK)
                success = true;
                
            System.out.println("Delete assistant file. Response code: " + responseCode);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }
    
    /**
     * Lists the account's uploaded files as XFile objects. It is synchronized, as is
     * listAssistants, so calls to these two methods on one instance run one at a time. Returns
     * null on a missing key, an error status or bad JSON, and an empty list when data is empty.
     */
    synchronized List listFiles()
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        HttpURLConnection con = null;
        
        List list = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(filesURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);

            // With no body ever written, the request stays a GET despite setDoOutput.
            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";
            
            InputStream is = con.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(is, enc));

            StringBuilder sb = new StringBuilder();
            String eline;

            // Here the lines are gathered with readLine into a StringBuilder. An empty reply
            // therefore gives an empty string, and JSONObject then throws JSONException, which is
            // caught below, instead of an exception that escapes.
            while ((eline = input.readLine()) != null)
                sb.append(eline);

            is.close();

            System.out.println("List files");
            
            JSONObject response = new JSONObject(sb.toString());
            
            list = createListFilesObject(response);            
        }
        catch(MalformedURLException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return list;
    }
    
    /**
     * Fetches the assistants list and, through createListAssistantsObject, keeps all of them with
     * the user's own key, but only those whose user ID equals userID with the fallback key.
     * setAPIKey runs first, so ownAPIKey is settled before the filter reads it. No limit or paging
     * parameters are sent, so only the single reply is processed.
     */
    synchronized List listAssistants(String userID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        HttpURLConnection con = null;
        
        List list = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(assistantsURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";
            
            InputStream is = con.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(is, enc));

            StringBuilder sb = new StringBuilder();
            String eline;

            while ((eline = input.readLine()) != null)
                sb.append(eline);
            
            is.close();

            System.out.println("List assistants");
            
            JSONObject response = new JSONObject(sb.toString());

            // userID is passed through to the filter; the request itself is the same for every
            // user.
            list = createListAssistantsObject(response, userID);
        }
        catch(MalformedURLException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return list;
    }
    
    /**
     * Creates an assistant with the given name and instructions, one file_search tool and the
     * chosen model. Temperature and a user_id metadata entry are added when set. Returns the
     * server's copy of the assistant. No vector store is attached here; modifyAssistant does that
     * through tool_resources.
     */
    Assistant createAssistant(String name, String instructions, String userID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        // temperature serves only as a flag: it is non-empty exactly when the preference differs
        // from 1.0, and the numeric preference is what gets sent. Example: 0.7 puts
        // "temperature":0.7 in the body, while 1.0 leaves the field out.
        String temperature = "";
        if (AppPreferences.chatGPTTemperature != 1.0)
            temperature = Double.toString(AppPreferences.chatGPTTemperature);
        
        Assistant assistant = null;
        
        String assistantURL = this.assistantsURL;
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            String json;
            
            JSONObject request = new JSONObject();
            JSONObject jo;
            JSONArray jarr;
            
            request.put("name", name);
            request.put("instructions", instructions);

            jo = new JSONObject();
            // The tools array holds a single file_search entry, so the assistant can search the
            // vector stores attached later.
            jo.put("type", "file_search");

            jarr = new JSONArray();
            jarr.put(jo);

            request.put("tools", jarr);
            
            // Metadata is added only for a non-empty userID. This user_id entry is the value
            // listAssistants compares when the fallback key is in use.
            if (userID != null && userID.length() > 0)
            {
                JSONObject joMetaData = new JSONObject();
                
                joMetaData.put("user_id", userID);
                
                request.put("metadata", joMetaData);
            }
            
            String model = null;
            
            // The preferred model is used only when both it and the user's own key are non-empty,
            // so licensed users on the fallback key always get gpt-4o-mini. Both preference
            // strings must be non-null, because length() is called on them directly.
            if (AppPreferences.chatGPTModel.length() > 0 && AppPreferences.chatGPTAPIKey.length() > 0)
                model = AppPreferences.chatGPTModel;
            else
                model = "gpt-4o-mini";
            
            request.put("model", model);
            
            if (temperature.length() > 0)
                request.put("temperature", AppPreferences.chatGPTTemperature);
            
            json = request.toString();
            
            con = (HttpURLConnection)(new URL(assistantURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            // The body is the JSON text encoded as UTF-8, and writing it through getOutputStream
            // sends the POST.
            con.getOutputStream().write(json.getBytes("UTF-8"));

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Create assistant");
            
            JSONObject response = new JSONObject(outputString);
            
            // The server's reply, not the request, is parsed, so fields the server fills in, such
            // as id and created_at, come back in the Assistant.
            assistant = createAssistantObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return assistant;
    }        
    
    /**
     * Creates a vector store and returns it as built by createVectorStoreObject. With a non-empty
     * name, the body sets the name and an expiry of 90 days. With a null or empty name no body is
     * written and the POST goes out empty, so the store gets neither a name nor an expiry.
     */
    VectorStore createVectorStore(String name)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        VectorStore store = null;
        
        String storeURL = this.vectorStoresURL;
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            String json = null;
            
            if (name != null && name.length() > 0)
            {
                JSONObject request = new JSONObject();

                request.put("name", name);
                
                JSONObject expireObject = new JSONObject();
                // expires_after pairs an anchor with a day count; here the count of 90 runs from
                // last_active_at.
                expireObject.put("anchor", "last_active_at");
                expireObject.put("days", 90);
                request.put("expires_after", expireObject);

                json = request.toString();
            }
            
            con = (HttpURLConnection)(new URL(storeURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            // The output stream is opened only when there is a body; otherwise getInputStream
            // sends the request without one.
            if (json != null)
                con.getOutputStream().write(json.getBytes("UTF-8"));

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Create vector store");
            JSONObject response = new JSONObject(outputString);
            
            store = createVectorStoreObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return store;
    }
    
    /**
     * Deletes a vector store by ID. Returns true only on status 200, and false for any other code,
     * a missing key or a connection failure.
     */
    public boolean deleteVectorStore(String vid)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        HttpURLConnection con = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(vectorStoresURL + "/" + vid)).openConnection();

            con.setRequestMethod("DELETE");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            int responseCode = con.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK)
                success = true;
                
            System.out.println("Delete vector store. Response code: " + responseCode);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }
    
    /**
     * Adds an already uploaded file, given by fileID, to a vector store. Success only means the
     * server answered with a non-error status and a non-empty body. The reply is read but not
     * parsed, so its contents do not affect the result.
     */
    boolean createVectorStoreFile(String vectorStoreID, String fileID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        
        String storeFilesURL = vectorStoresURL + "/" + vectorStoreID + "/files";
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            JSONObject request = new JSONObject();

            // The body carries just the file ID, so the file must already exist on the files
            // endpoint.
            request.put("file_id", fileID);

            String json = request.toString();
            
            con = (HttpURLConnection)(new URL(storeFilesURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            con.getOutputStream().write(json.getBytes("UTF-8"));

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";
            
            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Create vectore store file");
            
            // Reached only after the reply was read without exception, so true implies the POST
            // was accepted with a status below 400.
            success = true;
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }
    
    /**
     * Posts a file_id to the assistant's files path under the assistants=v1 beta header. Returns
     * true when a non-error reply with a body comes back; the reply is not parsed.
     */
    boolean createAssistantFile(String assistantID, String fileID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        
        String assistantURL = this.assistantsURL + "/" + assistantID + "/files";
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            JSONObject request = new JSONObject();

            request.put("file_id", fileID);

            String json = request.toString();
         
            con = (HttpURLConnection)(new URL(assistantURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v1");

            con.setDoOutput(true);

            con.getOutputStream().write(json.getBytes("UTF-8"));

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";
            
            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Create assistant file");
            
            success = true;
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }
    
    /**
     * Updates an existing assistant with a POST to its own URL, sending only the fields given.
     * Instructions go in when non-null, a single vector store goes under
     * tool_resources.file_search when vectorStoreID is non-null, and temperature goes in when the
     * preference is not 1.0. Name and model are not sent. Returns the updated assistant from
     * createAssistantObject, or null on failure.
     */
    Assistant modifyAssistant(String assistantID, String vectorStoreID, String instructions)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        String temperature = "";
        if (AppPreferences.chatGPTTemperature != 1.0)
            temperature = Double.toString(AppPreferences.chatGPTTemperature);
        
        String assistantURL = this.assistantsURL + "/" + assistantID;
        
        Assistant assistant = null;
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            JSONObject request = new JSONObject();
            
            // A null instructions argument leaves the field out rather than clearing it; an empty
            // string is sent as given.
            if (instructions != null)
                request.put("instructions", instructions);
            
            // Example: vectorStoreID vs1 yields
            // {"tool_resources":{"file_search":{"vector_store_ids":["vs1"]}}}, a list of exactly
            // one store ID.
            if (vectorStoreID != null)
            {
                JSONArray jarr2;
                JSONObject jo2;
                JSONObject jo3;
                
                jarr2 = new JSONArray();
                jarr2.put(vectorStoreID);
                jo2 = new JSONObject();
                jo2.put("vector_store_ids", jarr2);
                jo3 = new JSONObject();
                jo3.put("file_search", jo2);
                request.put("tool_resources", jo3);
            }
            
            // Same rule as in createAssistant: 1.0 is left out, and any other value is sent as the
            // number.
            if (temperature.length() > 0)
                request.put("temperature", AppPreferences.chatGPTTemperature);
            
            // With both arguments null and the temperature at 1.0, the body is just {}.
            String json = request.toString();
            
            con = (HttpURLConnection)(new URL(assistantURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            con.getOutputStream().write(json.getBytes("UTF-8"));

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";
            
            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Modify assistant");
            
            JSONObject response = new JSONObject(outputString);
            
            assistant = createAssistantObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return assistant;
    }
    
    /**
     * Fetches one assistant by ID with GET and parses it with createAssistantObject. Returns null
     * on a missing key, an error status or bad JSON.
     */
    public Assistant retrieveAssistant(String assistantID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        Assistant assistant = null;
        
        String assistantURL = this.assistantsURL + "/" + assistantID;
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(assistantURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Retrieve assistant");
            
            JSONObject response = new JSONObject(outputString);
            
            assistant = createAssistantObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return assistant;
    }
    
    /**
     * Deletes an assistant by ID and returns true only for status 200. Error statuses come back as
     * false, because getResponseCode does not throw for them.
     */
    public boolean deleteAssistant(String id)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        HttpURLConnection con = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(assistantsURL + "/" + id)).openConnection();

            con.setRequestMethod("DELETE");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            int responseCode = con.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK)
                success = true;
                
            System.out.println("Delete assistant. Response code: " + responseCode);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }

    /**
     * Creates an empty thread. The POST carries no body, since the output stream is never opened,
     * and getInputStream sends it. Returns the thread's ID and creation time through
     * createThreadObject.
     */
    public XThread createThread()
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        XThread thread = null;
        
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(threadsURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Create thread");
            
            JSONObject response = new JSONObject(outputString);
            
            thread = createThreadObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return thread;
    }
    
    /**
     * Fetches a thread by ID. The result holds only the ID and creation time that
     * createThreadObject reads.
     */
    public XThread retrieveThread(String threadID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        XThread thread = null;
        
        String threadURL = this.threadsURL + "/" + threadID;
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(threadURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Retrieve thread");
            JSONObject response = new JSONObject(outputString);
            
            thread = createThreadObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return thread;
    }
    
    /**
     * Deletes a thread by ID and returns true only for status 200.
     */
    public boolean deleteThread(String id)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return false;
        
        boolean success = false;
        HttpURLConnection con = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(threadsURL + "/" + id)).openConnection();

            con.setRequestMethod("DELETE");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            int responseCode = con.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK)
                success = true;
                
            System.out.println("Delete thread. Response code: " + responseCode);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return success;
    }

    /**
     * Appends a user-role message with plain-text content to a thread and returns the stored
     * message built by createMessageObject. The content string goes in as given;
     * JSONObject.toString handles the JSON escaping.
     */
    public Message createMessage(String threadID, String content)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        Message message = null;
        
        String messagesURL = this.threadsURL + "/" + threadID + "/messages";
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            JSONObject request = new JSONObject();

            // The role is always user, so this method cannot add assistant-role messages.
            request.put("role", "user");
            request.put("content", content);

            String json = request.toString();
            
            con = (HttpURLConnection)(new URL(messagesURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            con.getOutputStream().write(json.getBytes("UTF-8"));

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";
            
            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Create message");
            
            JSONObject response = new JSONObject(outputString);
            
            message = createMessageObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return message;
    }

    /**
     * Lists up to limit messages of a thread, each converted by createMessageObject, in the order
     * the server returns them.
     */
    public List listMessages(String threadID, int limit)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
 
        List list = null;
        
        HttpURLConnection con = null;
        
        try
        {
            // Builds the query as limit=N; URL encoding leaves these characters unchanged, so a
            // limit of 20 gives .../messages?limit=20. The value is passed through unchecked, so
            // the server decides what a zero or negative limit means.
            String encodedParams = URLEncoder.encode("limit", "UTF-8") + "=" + URLEncoder.encode(Integer.toString(limit), "UTF-8");
            
            String messagesURL = this.threadsURL + "/" + threadID + "/messages?" + encodedParams;
            
            con = (HttpURLConnection)(new URL(messagesURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("List messages");
            
            JSONObject response = new JSONObject(outputString);
            
            list = createListMessagesObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return list;
    }
    
    /**
     * Returns the IDs of the files attached to a vector store, as read by
     * createListVectorStoreFilesObject. The list holds Strings rather than file objects.
     */
    public List listVectorStoreFiles(String vid)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
 
        List list = null;
        
        HttpURLConnection con = null;
        
        try
        {
            String storeFilesURL = this.vectorStoresURL + "/" + vid + "/files";
            
            con = (HttpURLConnection)(new URL(storeFilesURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            BufferedReader input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("List vector store files");
            
            JSONObject response = new JSONObject(outputString);
            
            list = createListVectorStoreFilesObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return list;
    }
    
    /**
     * Starts a run of the given assistant on a thread. The returned Run holds the status at
     * creation time; retrieveRun has to be called to see it change.
     */
    public Run createRun(String threadID, String assistantID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        Run run = null;
        
        String runURL = this.threadsURL + "/" + threadID + "/runs";
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            JSONObject request = new JSONObject();

            // Only assistant_id is sent, so the run uses the assistant's stored model,
            // instructions and tools.
            request.put("assistant_id", assistantID);

            String json = request.toString();
            
            con = (HttpURLConnection)(new URL(runURL)).openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            con.getOutputStream().write(json.getBytes("UTF-8"));

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Create run");
            
            JSONObject response = new JSONObject(outputString);
            
            run = createRunObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return run;
    }
    
    /**
     * Fetches the current state of one run. Each call is a fresh GET, so code waiting for a run to
     * finish must call this repeatedly.
     */
    public Run retrieveRun(String threadID, String runID)
    {
        setAPIKey();
        if (APIKey == null || APIKey.length() == 0)
            return null;
        
        Run run = null;
        
        String runURL = this.threadsURL + "/" + threadID + "/runs/" + runID;
        HttpURLConnection con = null;
        BufferedReader input = null;
        
        try
        {
            con = (HttpURLConnection)(new URL(runURL)).openConnection();

            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + APIKey);
            con.setRequestProperty("OpenAI-Beta", "assistants=v2");

            con.setDoOutput(true);

            String enc = con.getContentEncoding();
            if (enc == null)
                enc = "UTF-8";

            InputStream is = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(is, enc));
            String outputString = input.lines().reduce((a, b) -> a + b).get();
            
            is.close();
            input.close();

            System.out.println("Retrieve run");
            JSONObject response = new JSONObject(outputString);
            
            run = createRunObject(response);
        }
        catch (IOException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (JSONException ex)
        {
            Logger.getLogger(AssistantAPI.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            if (con != null)
                con.disconnect();
        }
        
        return run;
    }
    
    /**
     * Turns an assistant JSON object into an Assistant. id, model and created_at are required and
     * throw JSONException when missing. name and instructions become null when absent or JSON
     * null, because isNull is true in both cases.
     */
    private Assistant createAssistantObject(JSONObject json) throws JSONException
    {
        Assistant assistant = null;
                
        String id = json.getString("id");
        String model = json.getString("model");
        String name = null;
        if (json.isNull("name") == false)
            name = json.getString("name");
        String instructions = null;
        if (json.isNull("instructions") == false)
            instructions = json.getString("instructions");
        
        int createdAt = json.getInt("created_at");

        // vectorStoreList stays null unless all three levels, tool_resources, file_search and
        // vector_store_ids, are present. An empty array gives an empty list, so null and empty
        // mean different things.
        List vectorStoreList = null;
        if (json.has("tool_resources"))
        {
            JSONObject toolResourcesObject = json.getJSONObject("tool_resources");
            if (toolResourcesObject.has("file_search"))
            {
                JSONObject fileSearchObject = toolResourcesObject.getJSONObject("file_search");
                if (fileSearchObject.has("vector_store_ids"))
                {
                    vectorStoreList = new ArrayList();
                    JSONArray jarr = fileSearchObject.getJSONArray("vector_store_ids");
                    for (int j=0; j<jarr.length(); j++)
                    {
                        String vid = jarr.getString(j);
                        vectorStoreList.add(vid);
                    }
                }
            }
        }
        
        // metaMap is null both when metadata is missing and when it is an empty object. Only a
        // non-empty object produces a map, and each value is read with getString.
        Map metaMap = null;
        
        if (json.has("metadata"))
        {
            JSONObject metaJObject = json.getJSONObject("metadata");
            
            int i = metaJObject.length();
            
            if (i > 0)
            {
                metaMap = new HashMap();
                
                Iterator<String> iterator = metaJObject.keys();
                
                while (iterator.hasNext())
                {
                    String next = iterator.next();
                    
                    String value = metaJObject.getString(next);

                    metaMap.put(next, value);
                }
            }
        }
        
        assistant = new Assistant(id, createdAt, name, model, instructions, vectorStoreList, metaMap);
                
        return assistant;
    }

    /**
     * Builds a VectorStore from name, id and status only. All three are read with getString, and a
     * missing key throws JSONException, which the calling method logs.
     */
    private VectorStore createVectorStoreObject(JSONObject json) throws JSONException
    {
        VectorStore vs = null;
                
        String name = json.getString("name");
        String id = json.getString("id");
        String status = json.getString("status");
        
        vs = new VectorStore(name, id, status);
        
        return vs;
    }
    
    /**
     * Keeps only the thread ID and the creation time; the third constructor argument is passed as
     * null.
     */
    private XThread createThreadObject(JSONObject json) throws JSONException
    {
        XThread thread = null;
                
        String id = json.getString("id");
        int createdAt = json.getInt("created_at");

        thread = new XThread(id, createdAt, null);
                
        return thread;
    }
    
    /**
     * Builds a Message whose content is the text parts joined with newlines, skipping parts of any
     * other type. Example: content [text A, image_file, text B] gives A, a newline, then B. A
     * message with no text parts gets an empty string.
     */
    private Message createMessageObject(JSONObject json) throws JSONException
    {
        Message message = null;
                
        String id = json.getString("id");
        String threadID = json.getString("thread_id");
        int createdAt = json.getInt("created_at");
        String role = json.getString("role");
        
        StringBuilder sb = new StringBuilder();
        JSONArray arr = json.getJSONArray("content");
        for (int j=0; j<arr.length(); j++)
        {
            JSONObject jo = arr.getJSONObject(j);
            String type = jo.getString("type");
            if (type.equals("text") == true)
            {
                // Only text.value is read; any other fields inside the text object are ignored.
                JSONObject jo2 = jo.getJSONObject("text");
                String value = jo2.getString("value");
                // The newline goes in only between values, so a single text part produces no
                // leading or trailing line break.
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(value);
            }
        }
        
        String content = sb.toString();
        
        // The last two constructor arguments are passed as null.
        message = new Message(id, createdAt, threadID, role, content, null, null);
                        
        return message;
    }
    
    /**
     * Reads id, created_at, thread_id, assistant_id, status and model. The five numeric
     * constructor arguments after status are passed as -1 and two object arguments as null; none
     * of them comes from the reply.
     */
    private Run createRunObject(JSONObject json) throws JSONException
    {
        Run run = null;
                
        String id = json.getString("id");
        int createdAt = json.getInt("created_at");
        String threadID = json.getString("thread_id");
        String assistantID = json.getString("assistant_id");
        String status = json.getString("status");
        String model = json.getString("model");
        
        // The constructor takes assistantID before threadID, the reverse of the order they are
        // read in.
        run = new Run(id, createdAt, assistantID, threadID, status, -1, -1, -1, -1, -1, null, model, null);
                
        return run;
    }
    
    /**
     * Maps each entry of data through createMessageObject. One malformed entry throws
     * JSONException and discards the whole list.
     */
    private List createListMessagesObject(JSONObject json) throws JSONException
    {
        List messages = new ArrayList();
        
        JSONArray arr = json.getJSONArray("data");
        for (int i=0; i<arr.length(); i++)
        {
            JSONObject jo = arr.getJSONObject(i);
            Message message = createMessageObject(jo);
            messages.add(message);
        }
        
        return messages;
    }
    
    /**
     * Reads id, created_at, bytes, filename and purpose, all required. The constructor takes bytes
     * before createdAt.
     */
    private XFile createFileObject(JSONObject json) throws JSONException
    {
        XFile xfile = null;
        
        String id = json.getString("id");
        int createdAt = json.getInt("created_at");
        int bytes = json.getInt("bytes");
        String fileName = json.getString("filename");
        String purpose = json.getString("purpose");
        
        xfile = new XFile(id, bytes, createdAt, fileName, purpose);
        
        return xfile;
    }
    
    /**
     * Converts every entry of data with createFileObject and prints each file name to standard
     * output along the way.
     */
    private List createListFilesObject(JSONObject json) throws JSONException
    {
        List files = new ArrayList();
        
        JSONArray arr = json.getJSONArray("data");
        for (int i=0; i<arr.length(); i++)
        {
            JSONObject jo = arr.getJSONObject(i);
            XFile file = createFileObject(jo);
            String name = file.getFilename();
            System.out.println(name);
            files.add(file);
        }
        
        return files;
    }
    
    /**
     * Keeps only the id string of each entry; unlike the other list builders, the list holds
     * Strings rather than model objects.
     */
    private List createListVectorStoreFilesObject(JSONObject json) throws JSONException
    {
        List files = new ArrayList();
        
        JSONArray arr = json.getJSONArray("data");
        for (int i=0; i<arr.length(); i++)
        {
            JSONObject jo = arr.getJSONObject(i);
            String id = jo.getString("id");
            
            files.add(id);
        }
        
        return files;
    }
    
    /**
     * Converts every entry of data with createAssistantObject, then keeps each one or drops it
     * according to ownAPIKey as set by setAPIKey.
     */
    private List createListAssistantsObject(JSONObject json, String userID) throws JSONException
    {
        List assistants = new ArrayList();
        
        JSONArray arr = json.getJSONArray("data");
        for (int i=0; i<arr.length(); i++)
        {
            JSONObject jo = arr.getJSONObject(i);
            
            Assistant assistant = createAssistantObject(jo);
            String uid = assistant.getUserID();
            
            // With the shared key, only the given user's assistants are listed
            if (ownAPIKey == false)
            {
                // Example with the fallback key and userID u1: assistants whose user IDs are u1,
                // u2 and unset yield only the first. A null userID matches nothing, because
                // uid.equals(null) is false.
                if (uid != null && uid.equals(userID))
                    assistants.add(assistant);
            }
            else
            {
                // With the user's own key every parsed assistant is returned, whatever its
                // metadata.
                assistants.add(assistant);
            }
        }
        
        return assistants;
    }
    
}
