/*
 * Turns learning events into xAPI statements, sends them to a remote LRS, and keeps unsent ones
 * across restarts. createDataParserAsyncTask builds a Statement from a key/value map and writes
 * its JSON to a temp file. onRequestReceived then copies that file into the external cache and
 * queues a line "endpoint,username,password,path". excecuteRequest saves the queue in
 * SharedPreferences and, while the connectivity flag is set, hands every line to a background task
 * that reads it with readTempFiles and posts it with sendTincanRequest; lines the LRS does not
 * accept are queued again. The queue is a static list shared by all instances, and connectivity
 * changes reported by ConnectivityListener flush it.
 */
package com.ralvavan.library.tincan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.connection.ConnectivityListener;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rusticisoftware.tincan.Activity;
import com.rusticisoftware.tincan.ActivityDefinition;
import com.rusticisoftware.tincan.Agent;
import com.rusticisoftware.tincan.ContextActivities;
import com.rusticisoftware.tincan.Extensions;
import com.rusticisoftware.tincan.InteractionComponent;
import com.rusticisoftware.tincan.LanguageMap;
import com.rusticisoftware.tincan.RemoteLRS;
import com.rusticisoftware.tincan.Result;
import com.rusticisoftware.tincan.Score;
import com.rusticisoftware.tincan.Statement;
import com.rusticisoftware.tincan.Verb;
import com.rusticisoftware.tincan.json.StringOfJSON;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

import com.rusticisoftware.tincan.InteractionType;
import com.rusticisoftware.tincan.TCAPIVersion;

/**
 * Controller for managing tincan request sending.
 */
public class WebServerRequestController implements ConnectivityListener.OnConnectivityChangedListener,QuizzWebServerControllerListener
{
    /**
     * SharedPreferences key under which the queued request lines are stored as a string set.
     */
    private static final String PREFERENCES_KEY_WEBSERVER_PULL = "PREFERENCES_KEY_WEBSERVER_PULL";

    private static final boolean ENABLE_LOG = false;

    /**
     * Queue of request lines "endpoint,username,password,path". It is static, so it is loaded once
     * per process and shared by every instance; it is read and rewritten from both the UI thread
     * and background threads.
     */
    private static List<String> _requestFiles;

    private String _endpoint;

    private String _userName;

    private String _password;

    private SharedPreferences _sharedPref;

    /**
     * Directory where createDataParserAsyncTask writes the statement JSON before it is copied into
     * the external cache.
     */
    static String tmpdir = System.getProperty("java.io.tmpdir");


    /**
     * Client for the LRS; its version is stamped on every statement that is sent and used when
     * serializing new ones.
     */
    private RemoteLRS _tincanDAO = new RemoteLRS(TCAPIVersion.V100);

    /**
     * Set only from the thread started in onConnectivityChanged; it is read before a queue flush
     * and on each iteration of the send loop.
     */
    private boolean _isConnectivityAvailable;

    /**
     * Directory that receives the cached copy of each request file; set in initializePreferences.
     */
    private File _externalCacheDir;


    /**
     * The preferences and the queue must be loaded before onConnectivityChanged, because a
     * connected state immediately flushes the queue through excecuteRequest.
     */
    public WebServerRequestController(Context context)
    {
        initializePreferences(context);
        boolean isConnectedNetwork = Internet.checkInternetConnection(context);
        // The flag is set on a separate thread, so it may still be false when the constructor
        // returns.
        onConnectivityChanged(isConnectedNetwork);
        ConnectivityListener.addOnConnectivityChangedListener(this);
    }

    public void setEndpoint(String endpoint)
    {
        try
        {
            // The field is assigned before the client validates the URL, so a malformed endpoint
            // still replaces _endpoint, and readTempFiles later falls back to it.
            this._endpoint = endpoint;
            this._tincanDAO.setEndpoint(_endpoint);
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    public void setAuth(String auth)
    {
        _tincanDAO.setAuth(auth);
    }

    public void setUserName(String userName)
    {
        this._userName = userName;
        _tincanDAO.setUsername(_userName);
    }

    public void setPassword(String password)
    {
        this._password= password;
        _tincanDAO.setPassword(_password);
    }

    /**
     * Expects the array from readTempFiles: endpoint, user name, password and statement JSON, in
     * that order. The JSON is parsed first, so a malformed body fails before any credentials are
     * changed. Every exception is caught and reported as false, which keeps the line queued.
     */
    public boolean sendTincanRequest(String[] tmpfiles)
    {
        try
        {
            Statement statement = new Statement(new StringOfJSON(tmpfiles[3]));
            statement.setVersion(this._tincanDAO.getVersion());

            // The client's endpoint and credentials are overwritten for each request, so lines for
            // different LRSs can be sent one after another by the same client.
            setEndpoint(tmpfiles[0]);
            setUserName(tmpfiles[1]);
            setPassword(tmpfiles[2]);

            return this._tincanDAO.saveStatement(statement);

        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (URISyntaxException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each parameter is a queued line. The task returns the lines that were not sent so that
     * onPostExecute can queue them again.
     */
    public AsyncTask<String, Integer, List<String>> createRequestAsyncTask()
    {
        final AsyncTask<String, Integer, List<String>> updateRequestAsyncTask = new AsyncTask<String, Integer, List<String>>()
        {
            @Override
            protected List<String> doInBackground(String... params)
            {
                // The loop iterates over the params array while removing from this mutable copy,
                // which avoids modifying the collection being iterated.
                List<String> list = new ArrayList<String>(Arrays.asList(params));
                for (String tmp : params)
                {
                    //Abort mecanic
                    if(isCancelled())
                    {
                        break;
                    }

                    // A lost connection stops the loop, and every line not yet processed is
                    // returned untouched.
                    if(_isConnectivityAvailable)
                    {
                        String[] tmpfiles = readTempFiles(tmp);
                        // A request the LRS did not take stays in the list, to be queued again.
                        if (sendTincanRequest(tmpfiles))
                        {
                            list.remove(tmp);

                            new File(tmp).delete();
                        }

                    }
                    else
                    {
                        break;
                    }

                }
                return list;
            }

            @Override
            protected void onPostExecute(List<String> resultList)
            {
                super.onPostExecute(resultList);
                // Re-adding unsent lines also sorts and persists the queue, because
                // excecuteRequest emptied it when the task started.
                if(resultList != null && !resultList.isEmpty())
                {
                    //When an execution of request ends properly, There is no
                    //need to keep any list of request. Unsent ones are queued again.
                    saveRequestsInPersistance(resultList);
                }
            }
        };
        return updateRequestAsyncTask;
    }

    /**
     * The task runs with no parameters; everything comes from tincanMap. It returns the written
     * temp file, or null when the map is null or empty or when building or writing fails. On
     * success, onPostExecute queues the file with the credentials from the same map.
     */
    public AsyncTask<String, Integer, File> createDataParserAsyncTask(final Map<String, Object> tincanMap)
    {
        final AsyncTask<String, Integer, File> asycTask = new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {

                File tmpfile = null;
                if(tincanMap != null && tincanMap.isEmpty() == false)
                {
                    // A fresh default map is filled first and the caller's entries are copied over
                    // it, so caller keys override defaults such as the grouping id.
                    Map<String, Object> map = getDefautTincanValues();

                    map.putAll(tincanMap);

                    try
                    {
                        //Actor
                        Agent actor = new Agent();
                        actor.setName(CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_ACTOR_NAME",""));
                        if(map.containsKey("EDUCATION_DATAMAP_ACTOR_MBOX"))
                        {
                            // The mbox gets the "mailto:" prefix only when the key is present, so
                            // an actor can have just a name.
                            actor.setMbox("mailto:" + CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_ACTOR_MBOX",""));
                        }

                        //Verb
                        LanguageMap verbDisplay = new LanguageMap();
                        String lang = TincanLocaleUtils.makeDefaultLanguageTag();
                        String displayVerb = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_VERB_DISPLAY", "");
                        String displayedVerb = displayVerb;

                        //TODO: MANAGE NOT ONLY ENGLISH
                        if(displayVerb.equals("answered"))
                        {
                            displayedVerb = "completed";
                        }

                        // The display language map is filled only when a verb id was supplied;
                        // otherwise the verb carries an empty display.
                        if(map.containsKey("EDUCATION_DATAMAP_VERB_ID"))
                        {
                            verbDisplay.put(lang,displayedVerb);
                        }

                        String verbId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_VERB_ID", "");
                        Verb verb = new Verb();
                        verb.setDisplay(verbDisplay);
                        if(displayVerb.equals("answered"))
                        {
                            verbId = verbId.replaceFirst("answered","completed");
                        }
                        verb.setId(verbId);

                        //Object
                        Activity object;
                        String idObject = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_OBJECT_ID", "");
                        String objectName = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_OBJECT_DEFINITION_NAME", "");
                        String objecDescription = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_OBJECT_DEFINITION_DESCRIPTION", "");
                        String objectDefinitionType = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_OBJECT_DEFINITION_TYPE", "");
                        HashMap<String, Object> definitionExtensionsMap = CollectionsUtils.optHashMapFromMap(map, "EDUCATION_DATAMAP_OBJECT_DEFINITION_EXTENSIONS",null);

                        //the description is the default value, if the name is empty.
                        if(TextUtils.isEmpty(objectName))
                        {
                            objectName = objecDescription;
                        }

                        object = new Activity(idObject);
                        ActivityDefinition activityDefinition = new ActivityDefinition();
                        LanguageMap activityDefinitionName = new LanguageMap();
                        activityDefinitionName.put(lang,objectName);
                        LanguageMap activityDefinitionDescription = new LanguageMap();
                        activityDefinitionDescription.put(lang,objecDescription);
                        activityDefinition.setName(activityDefinitionName);
                        activityDefinition.setDescription(activityDefinitionDescription);



                        // Extension values are written as JSON strings; a missing or empty map
                        // yields null, and no extensions are set.
                        Extensions extensions = createExtensionsFromMap(definitionExtensionsMap);
                        if(extensions != null)
                        {
                            activityDefinition.setExtensions(extensions);
                        }

                        if(!TextUtils.isEmpty(objectDefinitionType))
                        {
                            activityDefinition.setType(objectDefinitionType);
                        }
                        object.setDefinition(activityDefinition);

                        //If exists add INTERACTION
                        if (map.containsKey("EDUCATION_DATAMAP_OBJECT_INTERACTION")) {
                            Map<String,String> objectInterraction = (Map<String, String>) map.get("EDUCATION_DATAMAP_OBJECT_INTERACTION");
                            ActivityDefinition activityDefinitionInterraction = new ActivityDefinition();
                            activityDefinitionInterraction.setType("http://adlnet.gov/expapi/activities/cmi.interaction");
                            // Source types other than the three handled cases, or a missing source
                            // type, are reported as OTHER.
                            InteractionType interactionType = InteractionType.OTHER;
                            if (objectInterraction.containsKey("EDUCATION_INTERACTION_TYPE_SOURCE")) {
                                String typeInteraction = objectInterraction.get("EDUCATION_INTERACTION_TYPE_SOURCE");
                                switch (typeInteraction) {
                                    case "EDUCATION_INTERACTION_MULTICHOICES":
                                            interactionType = InteractionType.CHOICE;
                                        break;
                                    case "EDUCATION_INTERACTION_FILLIN":
                                            interactionType = InteractionType.FILL_IN;
                                        break;
                                    case "EDUCATION_INTERACTION_MATCHING":
                                            interactionType = InteractionType.MATCHING;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            LanguageMap nameValue = new LanguageMap();
                            LanguageMap descriptionValue = new LanguageMap();
                            nameValue.put(lang, objectName);
                            descriptionValue.put(lang, objecDescription);
                            activityDefinitionInterraction.setName(nameValue);
                            activityDefinitionInterraction.setDescription(descriptionValue);
                            activityDefinitionInterraction.setInteractionType(interactionType);

                            object.setDefinition(activityDefinitionInterraction);
                        }

                        //Result
                        Result result = new Result();

                        // Add score if the event is COMPLETE or ANSWER
                        if (displayVerb.equalsIgnoreCase("completed") || displayVerb.equalsIgnoreCase("answered"))
                        {
                            Score rusticiSoftScore = new Score();
                            // Missing raw or max values default to 0.0, but the score is attached
                            // only when the caller's map holds a score key.
                            rusticiSoftScore.setRaw(CollectionsUtils.optFloatFromMap(map, "EDUCATION_DATAMAP_RESULT_SCORE", 0.0f));
                            rusticiSoftScore.setMax(CollectionsUtils.optFloatFromMap(map, "EDUCATION_DATAMAP_RESULT_SCORE_MAX", 0.0f));
                            if(!TextUtils.isEmpty(displayVerb))
                            {
                                //If completed we have no responses
                                if(displayVerb.equals("answered"))
                                {
                                    result.setResponse(CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_RESULT_REPONSE", ""));
                                }
                            }

                            // Completion and success are attached as a pair whenever either key is
                            // present; the absent one is sent as false.
                            if(tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_SUCESS") || tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_COMPLETION"))
                            {
                                result.setCompletion(CollectionsUtils.optBooleanFromMap(map,"EDUCATION_DATAMAP_RESULT_COMPLETION",false));
                                result.setSuccess(CollectionsUtils.optBooleanFromMap(map,"EDUCATION_DATAMAP_RESULT_SUCESS",false));
                            }

                            if(tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_SCORE"))
                            {
                                result.setScore(rusticiSoftScore);
                            }

                            // Tries are written as result extensions keyed by the activity id.
                            // With id "act", remaining "2" and maximum "3", this gives
                            // {"act/remainingTries":2, "act/maximumTries":3}. "infinite" is
                            // written as a quoted string, together with the maximum as given.
                            if(tincanMap.containsKey("EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES"))
                            {
                                String remainingTries = CollectionsUtils.optStringFromMap(map,"EDUCATION_DATAMAP_OBJECT_REMAINING_TRIES","");
                                String maximumTries = CollectionsUtils.optStringFromMap(map,"EDUCATION_DATAMAP_OBJECT_MAXIMUM_TRIES","");
                                String jsonStringExtensions = "";
                                if(!TextUtils.isEmpty(remainingTries))
                                {

                                    if(remainingTries.equals("infinite"))
                                    {
                                        StringBuilder infiniteBuilder = new StringBuilder();
                                        infiniteBuilder.append("{\"");
                                        infiniteBuilder.append(idObject);
                                        infiniteBuilder.append("/remainingTries\":\"");
                                        infiniteBuilder.append(remainingTries);
                                        infiniteBuilder.append("\", \"");
                                        infiniteBuilder.append(idObject);
                                        infiniteBuilder.append("/maximumTries\":\"");
                                        infiniteBuilder.append(maximumTries);
                                        infiniteBuilder.append("\"}");
                                        jsonStringExtensions = infiniteBuilder.toString();
                                    }
                                    else
                                    {
                                        // A non-numeric value throws NumberFormatException here;
                                        // the Throwable catch below then ends the build, and the
                                        // task returns null, so nothing is queued.
                                        int remainingInt = Integer.parseInt(remainingTries);
                                        int maxInt = Integer.parseInt(maximumTries);
                                        StringBuilder infiniteBuilder = new StringBuilder();
                                        infiniteBuilder.append("{\"");
                                        infiniteBuilder.append(idObject);
                                        infiniteBuilder.append("/remainingTries\":");
                                        infiniteBuilder.append(remainingInt);
                                        infiniteBuilder.append(", \"");
                                        infiniteBuilder.append(idObject);
                                        infiniteBuilder.append("/maximumTries\":");
                                        infiniteBuilder.append(maxInt);
                                        infiniteBuilder.append("}");
                                        jsonStringExtensions = infiniteBuilder.toString();
                                    }

                                }
                                if(!TextUtils.isEmpty(jsonStringExtensions))
                                {
                                    Extensions extension = new Extensions(new StringOfJSON(jsonStringExtensions));
                                    result.setExtensions(extension);
                                }
                            }
                        }


                        HashMap<String, Object> contextExtensionsMap = CollectionsUtils.optHashMapFromMap(map, "EDUCATION_DATAMAP_CONTEXT_DEFINITION_EXTENSIONS",null);

                        //Context
                        com.rusticisoftware.tincan.Context context = new com.rusticisoftware.tincan.Context();

                        Extensions contextExtensions = createExtensionsFromMap(contextExtensionsMap);
                        if(contextExtensions != null)
                        {
                            context.setExtensions(contextExtensions);
                        }


                        ContextActivities contextActivities = new ContextActivities();

                        //If ANSWER Parent and Grouping
                        if(!TextUtils.isEmpty(displayVerb))
                        {
                            if(displayVerb.equals("answered"))
                            {
                                List<Activity> activityListParent = new ArrayList<Activity>();
                                Activity parent = new Activity();
                                String parentId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_PARENT_ID", "");
                                parent.setId(parentId);
                                activityListParent.add(parent);

                                List<Activity> activityListGrouping = new ArrayList<Activity>();
                                Activity grouping = new Activity();
                                String groupingId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_GROUPING_ID", "");
                                grouping.setId(groupingId);
                                activityListGrouping.add(grouping);

                                contextActivities.setParent(activityListParent);
                                contextActivities.setGrouping(activityListGrouping);

                                if(map.containsKey("EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY"))
                                {
                                    List<Activity> activityCategoryList = new ArrayList<Activity>();
                                    String categoryId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_ID", "");
                                    String categoryDefinitionType = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_DEFINITION_TYPE","");
                                    Activity category = new Activity(categoryId,null,categoryDefinitionType);

                                    activityCategoryList.add(category);

                                    contextActivities.setCategory(activityCategoryList);
                                }
                            }
                        }

                        // This block runs for every verb whenever the category key is present, and
                        // its list replaces any category set in the answered branch above, so the
                        // category always carries an ActivityDefinition holding the type.
                        if(map.containsKey("EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY"))
                        {
                            List<Activity> activityCategoryList = new ArrayList<Activity>();
                            String categoryId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_ID", "");
                            String categoryDefinitionType = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_DEFINITION_TYPE", "");
                            Activity category = new Activity(categoryId);
                            ActivityDefinition definition = new ActivityDefinition();
                            definition.setType(categoryDefinitionType);
                            category.setDefinition(definition);
                            activityCategoryList.add(category);
                            contextActivities.setCategory(activityCategoryList);
                        }

                        context.setContextActivities(contextActivities);



                        context.setPlatform("Android");

                        Statement tincanStatement = new Statement(actor, verb, object, result, context);
                        // Timestamp and stored time are both set to the moment the statement is
                        // built, not the moment it reaches the LRS.
                        tincanStatement.setTimestamp(DateTime.now());
                        tincanStatement.setStored(DateTime.now());

                        // Only the temp file's path travels onward; onRequestReceived copies it
                        // into the external cache under its own name.
                        tmpfile = File.createTempFile("NanoHTTPD-", "", new File(tmpdir));
                        Log.v("TINCAN ", " TINCAN createDataParserAsyncTask " + tmpfile.getAbsolutePath());
                        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tmpfile));
                        // Serialized with the client's version, which is the same one
                        // sendTincanRequest later stamps on the parsed statement.
                        bufferedWriter.write(tincanStatement.toJSON(_tincanDAO.getVersion(), true));
                        bufferedWriter.close();

                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
                return tmpfile;

            }


            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // A null file means the build failed or the map was empty, and nothing is queued.
                if(file != null)
                {
                    // Credentials are read from the caller's map, not from the merged defaults;
                    // missing ones become empty strings in the queued line.
                    final String endpoint = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_ENDPOINT", "");
                    final String userName = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_USERNAME", "");
                    final String password = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_PASSWORD", "");
                    Map<String,String> fileMap = new HashMap<String, String>();
                    // The key name is not used downstream; onRequestReceived uses only the map's
                    // values as paths.
                    fileMap.put("dataFile",file.getAbsolutePath());
                    onRequestReceived(endpoint,userName,password,fileMap);
                }
            }
        };
        return asycTask;

    }



    /**
     * Always returns false; requests arrive through the other two overloads.
     */
    @Override
    public boolean onRequestReceived(NanoHTTPD.IHTTPSession session)
    {
        return false;
    }

    /**
     * Called whenever a request has been received. Each file of the map is
     * copied into the external cache and a line
     * "[endpoint],[username],[password],[file path]" is queued for it. The
     * queued requests are then executed from the UI thread.
     *
     * @param endPoint - (String) LRS endpoint the request is sent to
     * @param userName - (String) used to authentify the request with LRS
     * @param password - (String) used to authentify the request with LRS
     * @param uriMap - (Map<String, String>) values are the paths of the files
     *          containing the data to send.
     */
    @Override
    public void onRequestReceived(String endPoint, String userName,
                                  String password, Map<String, String> uriMap)
    {
        // We create the new File for caching the request in both cases (In or
        // out of connection).
        Iterator<String> uriMapIterator = uriMap.keySet().iterator();
        final List<String> cachedFiles = new ArrayList<String>();
        while (uriMapIterator.hasNext())
        {
            String key = uriMapIterator.next();
            try
            {
                final File cachedFile;
                // The cached file name carries the current time down to the millisecond, so the
                // sort in saveRequestsInPersistance orders lines with the same credentials by
                // creation time.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSS");
                Date date = new Date();
                String formattedDate = dateFormat.format(date);
                cachedFile = new File(_externalCacheDir, "TinCanHTTP-" + formattedDate);
                File dataFile = new File(uriMap.get(key));

                FileUtils.copyFile(dataFile, cachedFile);
                Log.v("TINCAN ", " TINCAN onRequestReceived save FILE :  " + cachedFile.getAbsolutePath());
                // [endpoint],[username],[password],[file path]
                String cachedLine = (endPoint + "," + userName + ","
                        + password + "," + cachedFile.getAbsolutePath());
                cachedFiles.add(cachedLine);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The queue is updated and the send task started through SafeHandler's postAndWaitInUI,
        // with all lines of this call passed together.
        SafeHandler.getInstance().postAndWaitInUI(new Runnable()
        {
            @Override
            public void run()
            {
                excecuteRequest(cachedFiles);

            }
        });
    }

    @Override
    public void onRequestReceived(Map<String, Object> tincanMap)
    {
        // The map is turned into a statement file in the background; the queuing itself happens in
        // that task's onPostExecute.
        AsyncTask<String, Integer, File> asyncTask = this.createDataParserAsyncTask(tincanMap);
        asyncTask.execute();
    }

    /**
     * With a null argument nothing is added, and the existing queue is only re-saved and flushed;
     * onConnectivityChanged uses this to resend after reconnection. The connectivity flag is read
     * once at entry, so a change during the call does not alter this decision.
     */
    public void excecuteRequest(List<String> newRequestFile)
    {
        boolean isConnectionAvailable = this._isConnectivityAvailable;
        // We add the new request passed in parameter .
        saveRequestsInPersistance(newRequestFile);

        //if connection enabled, we execute all the request of the list.
        if (isConnectionAvailable)
        {
            // The snapshot is cleared from the queue and persisted as empty before sending. Lines
            // the task cannot send come back through its onPostExecute, and lines the LRS accepts
            // are not stored again.
            List<String> tmpRequests = new ArrayList<String>(_requestFiles);
            _requestFiles.clear();
            // We save the new _requestFiles list into the persistence
            saveRequestsInPersistance(null);

            // We prepare and execute the new Asynctask with the request.
            AsyncTask<String, Integer, List<String>> requestAsyncTask = createRequestAsyncTask();
            requestAsyncTask.execute(tmpRequests.toArray(new String[tmpRequests.size()]));
        }
    }

    /**
     * Adds into _requestFiles the new request passed in parameter. We sort the
     * final result and save it into the persistence. If the request is null,
     * we only sort and save the current list of requests.
     *
     * @param newRequestFile - (List<String>) new requests to add into
     *          _requestFiles
     */
    private void saveRequestsInPersistance(List<String> newRequestFile)
    {
        // Null adds nothing, but the queue is still sorted and written, which is how
        // excecuteRequest persists a cleared list.
        if (newRequestFile != null)
        {
            _requestFiles.addAll(newRequestFile);
        }
        // Lines sort by endpoint, then user name, password and path, so lines with the same
        // credentials sort by the time in the cached file name.
        Collections.sort(_requestFiles);
        updatePreferences();
    }

    /**
     * Read the 4 parameters needed to create a collector info. We check if the
     * tmp string contains the 4 info. If not, the stored endpoint, user name
     * and password are used, and tmp is the file path when it has no ','.
     *
     * @param tmp - (String) contains one or four info, separated by ',', the
     *          last one being the path of the file to read from. The password
     *          may itself hold ','.
     * @return (String[]) : endpoint, user name, password and the content of the file.
     */
    public String[] readTempFiles(String tmp)
    {
        BufferedReader br = null;
        // The usual input has exactly four parts: endpoint, user name, password and file path.
        String[] result = tmp.split(",");
        // A password holding ',' gives more parts: it is all that lies between the user name and the path
        if (result.length > 4)
        {
            // Worked case: "ep,us,pa,ss,/c/f" splits into five parts. The password runs from index
            // 2+2+2=6 to the last ',' at index 11, giving "pa,ss", so the result is ep, us,
            // "pa,ss", /c/f.
            result = new String[]{result[0], result[1], tmp.substring(result[0].length() + result[1].length() + 2, tmp.lastIndexOf(',')), result[result.length - 1]};
        }

        // Only the file path is logged, the line also holds the credentials
        Log.v("WebServer", "Reading file : " + tmp.substring(tmp.lastIndexOf(',') + 1));

        // After the collapse above, only fewer than four parts reach this branch. A single part is
        // taken as a bare path and sent with the endpoint and credentials last set on this
        // controller.
        if (result.length != 4)
        {
            result = new String[4];
            result[0] = this._endpoint;
            result[1] = this._userName;
            result[2] = this._password;
            if (tmp.split(",").length == 1)
            {
                result[3] = tmp;
            }
        }

        String sCurrentLine = "";
        try
        {
            br = new BufferedReader(new FileReader(result[3]));
            String address = "";
            // Lines are joined with no separator, so the line breaks of the file are dropped. The
            // JSON written by createDataParserAsyncTask still parses, because line breaks there
            // are only whitespace.
            while ((sCurrentLine = br.readLine()) != null)
            {
                System.out.println(sCurrentLine);
                address += sCurrentLine;
            }
            // If reading fails, result[3] keeps the file path instead of the JSON, and
            // sendTincanRequest then receives that path as the body.
            result[3] = address;
            System.out.println("Send WebServerRequest  String: " + address);
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (br != null)
                    br.close();
            } catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        return result;
    }



    /**
     * Initaliaze _requestFiles with the request Strings saved on the persistance.
     *
     * @param context - (Context)
     */
    public void initializePreferences(Context context)
    {
        // The cache directory and preferences are set per instance, but the static queue is loaded
        // only by the first instance in the process; later instances share that list.
        this._externalCacheDir = context.getExternalCacheDir();
        _sharedPref = context.getSharedPreferences(WebServerRequestController.class.getSimpleName(), Context.MODE_PRIVATE);
        if (_requestFiles == null)
        {
            // The stored set carries no order; the queue is sorted again the next time it is
            // saved.
            _requestFiles = new ArrayList<String>(_sharedPref.getStringSet(PREFERENCES_KEY_WEBSERVER_PULL, new LinkedHashSet<String>()));
        }
    }

    /**
     * Update the preferences value with is our case the Strings describing the
     * request in case of problems to be send
     */
    public void updatePreferences()
    {
        SharedPreferences.Editor editor = _sharedPref.edit();
        // Saving as a set collapses duplicate lines into one. commit writes synchronously, so the
        // queue is on disk before sending starts.
        editor.putStringSet(PREFERENCES_KEY_WEBSERVER_PULL, new LinkedHashSet<String>(_requestFiles));
        editor.commit();
    }

    @Override
    public void onConnectivityChanged(final boolean isConnected) {

        // The flag update and any flush run on a new thread, not on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                _isConnectivityAvailable = isConnected;
                // Only a connected state triggers a flush; disconnecting just clears the flag,
                // which stops a running send loop at its next line.
                if (_isConnectivityAvailable) {
                    excecuteRequest(null);
                }
            }
        }).start();

    }

    @Override
    public void onRequestSaved(List<String> pathStringList) {

    }


    /**
     * Builds a flat JSON object with every value quoted as a string. For example, {k=1} becomes
     * {"k":"1"}. A null or empty map yields null, because "{}" has length 2, and a parse failure
     * also yields null.
     */
    private Extensions createExtensionsFromMap(Map<String,Object> definitionExtensionsMap)
    {
        Extensions extensions = null;
        if(definitionExtensionsMap != null)
        {
            StringBuilder jsonExtensions = new StringBuilder("{");
            for(Map.Entry<String,Object> extentionsEntrySet : definitionExtensionsMap.entrySet())
            {
                // A length above 1 means at least one entry follows the opening brace, so a
                // separator is needed.
                if(jsonExtensions.length() > 1)
                {
                    jsonExtensions.append(", ");
                }

                jsonExtensions.append("\"")
                        .append(extentionsEntrySet.getKey())
                        .append("\":\"")
                        .append(extentionsEntrySet.getValue())
                        .append("\"");
            }
            jsonExtensions.append("}");
            String stringExtension = jsonExtensions.toString();

            if(stringExtension.length() > 2)
            {
                try
                {
                    extensions = new Extensions(new StringOfJSON(stringExtension));
                } catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return extensions;
    }

    /**
     * Each entry of the map stored under key becomes a component whose id is the entry key and
     * whose description, in the default language, is the entry value. The cast to LinkedHashMap
     * keeps the entry order. key also selects which list of the definition receives the
     * components; a key outside the five cases builds them but attaches none.
     */
    private void buildInteractionComponents(String key, Map<String, Object> map, ActivityDefinition activityDefinitionInterraction) {
        ArrayList<InteractionComponent> interactionComponents = new ArrayList<>();
        LinkedHashMap<String, String> sourceInteractionComponent = (LinkedHashMap<String, String>) map.get(key);
        if(sourceInteractionComponent != null) {
            Set<Map.Entry<String, String>> sourceInteractionMap = sourceInteractionComponent.entrySet();
            for (Map.Entry<String, String> entry : sourceInteractionMap) {
                InteractionComponent interactionComponent = new InteractionComponent();
                interactionComponent.setId(entry.getKey());
                LanguageMap languageMap = new LanguageMap();
                languageMap.put(TincanLocaleUtils.makeDefaultLanguageTag(), entry.getValue());
                interactionComponent.setDescription(languageMap);
                interactionComponents.add(interactionComponent);
            }
            switch (key) {
                case "choices" :
                    activityDefinitionInterraction.setChoices(interactionComponents);
                    break;
                case "source" :
                    activityDefinitionInterraction.setSource(interactionComponents);
                    break;
                case "target" :
                    activityDefinitionInterraction.setTarget(interactionComponents);
                    break;
                case "steps" :
                    activityDefinitionInterraction.setSteps(interactionComponents);
                    break;
                case "scale" :
                    activityDefinitionInterraction.setScale(interactionComponents);
                    break;
            }
        }

    }

    /**
     * A new map is returned on each call, so createDataParserAsyncTask can merge caller values
     * into it without affecting other calls.
     */
    public Map<String,Object> getDefautTincanValues() {
        Map<String,Object> map = new HashMap<String,Object>();
        // Default grouping id
        map.put("EDUCATION_DATAMAP_GROUPING_ID","http://catalog.example/app/com.example.reader");

        return map;
    }

}
