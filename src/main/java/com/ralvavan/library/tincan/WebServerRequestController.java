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

import k7.a_2;
import k7.b_2;
import k7.f_2;
import k7.g_2;
import k7.h_2;
import k7.j_2;
import k7.k_2;
import k7.l_2;
import k7.m_2;
import k7.n_2;
import k7.o_2;
import k7.s_2;

import o7.c_2;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

import rusticisoftware.tincan.InteractionType;
import rusticisoftware.tincan.TCAPIVersion;

/**
 * Controller for managing tincan request sending.
 */
public class WebServerRequestController implements ConnectivityListener.OnConnectivityChangedListener,QuizzWebServerControllerListener
{
    private static final String PREFERENCES_KEY_WEBSERVER_PULL = "PREFERENCES_KEY_WEBSERVER_PULL";

    private static final boolean ENABLE_LOG = false;

    private static List<String> _requestFiles;

    private String _endpoint;

    private String _userName;

    private String _password;

    private SharedPreferences _sharedPref;

    static String tmpdir = System.getProperty("java.io.tmpdir");


    private l_2 _tincanDAO = new l_2(TCAPIVersion.V100);

    private boolean _isConnectivityAvailable;

    private File _externalCacheDir;


    public WebServerRequestController(Context context)
    {
        initializePreferences(context);
        boolean isConnectedNetwork = Internet.checkInternetConnection(context);
        onConnectivityChanged(isConnectedNetwork);
        ConnectivityListener.addOnConnectivityChangedListener(this);
    }

    public void setEndpoint(String endpoint)
    {
        try
        {
            this._endpoint = endpoint;
            this._tincanDAO.k(_endpoint);
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    public void setAuth(String auth)
    {
        _tincanDAO.j(auth);
    }

    public void setUserName(String userName)
    {
        this._userName = userName;
        _tincanDAO.n(_userName);
    }

    public void setPassword(String password)
    {
        this._password= password;
        _tincanDAO.m(_password);
    }

    public void sendTincanRequest(String[] tmpfiles)
    {
        try
        {
            o_2 statement = new o_2(new c_2(tmpfiles[3]));
            statement.C(this._tincanDAO.f());

            setEndpoint(tmpfiles[0]);
            setUserName(tmpfiles[1]);
            setPassword(tmpfiles[2]);

            this._tincanDAO.i(statement);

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
    }

    public AsyncTask<String, Integer, List<String>> createRequestAsyncTask()
    {
        final AsyncTask<String, Integer, List<String>> updateRequestAsyncTask = new AsyncTask<String, Integer, List<String>>()
        {
            @Override
            protected List<String> doInBackground(String... params)
            {
                List<String> list = new ArrayList<String>(Arrays.asList(params));
                for (String tmp : params)
                {
                    //Abort mecanic
                    if(isCancelled())
                    {
                        break;
                    }

                    if(_isConnectivityAvailable)
                    {
                        String[] tmpfiles = readTempFiles(tmp);
                        sendTincanRequest(tmpfiles);

                        list.remove(tmp);

                        new File(tmp).delete();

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
                if(resultList != null && resultList.isEmpty())
                {
                    //When an execution of request ends properly, There is no
                    //need to keep any list of request.
                    saveRequestsInPersistance(resultList);
                }
            }
        };
        return updateRequestAsyncTask;
    }

    public AsyncTask<String, Integer, File> createDataParserAsyncTask(final Map<String, Object> tincanMap)
    {
        final AsyncTask<String, Integer, File> asycTask = new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {

                File tmpfile = null;
                if(tincanMap != null && tincanMap.isEmpty() == false)
                {
                    Map<String, Object> map = getDefautTincanValues();

                    map.putAll(tincanMap);

                    try
                    {
                        //Actor
                        k7.c_2 actor = new k7.c_2();
                        actor.o(CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_ACTOR_NAME",""));
                        if(map.containsKey("EDUCATION_DATAMAP_ACTOR_MBOX"))
                        {
                            actor.m("mailto:" + CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_ACTOR_MBOX",""));
                        }

                        //Verb
                        k_2 verbDisplay = new k_2();
                        String lang = TincanLocaleUtils.makeDefaultLanguageTag();
                        String displayVerb = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_VERB_DISPLAY", "");
                        String displayedVerb = displayVerb;

                        //TODO: MANAGE NOT ONLY ENGLISH
                        if(displayVerb.equals("answered"))
                        {
                            displayedVerb = "completed";
                        }

                        if(map.containsKey("EDUCATION_DATAMAP_VERB_ID"))
                        {
                            verbDisplay.f(lang,displayedVerb);
                        }

                        String verbId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_VERB_ID", "");
                        s_2 verb = new s_2();
                        verb.g(verbDisplay);
                        if(displayVerb.equals("answered"))
                        {
                            verbId = verbId.replaceFirst("answered","completed");
                        }
                        verb.h(verbId);

                        //Object
                        a_2 object;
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

                        object = new a_2(idObject);
                        b_2 activityDefinition = new b_2();
                        k_2 activityDefinitionName = new k_2();
                        activityDefinitionName.f(lang,objectName);
                        k_2 activityDefinitionDescription = new k_2();
                        activityDefinitionDescription.f(lang,objecDescription);
                        activityDefinition.v(activityDefinitionName);
                        activityDefinition.r(activityDefinitionDescription);



                        h_2 extensions = createExtensionsFromMap(definitionExtensionsMap);
                        if(extensions != null)
                        {
                            activityDefinition.s(extensions);
                        }

                        if(!TextUtils.isEmpty(objectDefinitionType))
                        {
                            activityDefinition.A(objectDefinitionType);
                        }
                        object.h(activityDefinition);

                        //If exists add INTERACTION
                        if (map.containsKey("EDUCATION_DATAMAP_OBJECT_INTERACTION")) {
                            Map<String,String> objectInterraction = (Map<String, String>) map.get("EDUCATION_DATAMAP_OBJECT_INTERACTION");
                            b_2 activityDefinitionInterraction = new b_2();
                            activityDefinitionInterraction.A("http://adlnet.gov/expapi/activities/cmi.interaction");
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

                            k_2 nameValue = new k_2();
                            k_2 descriptionValue = new k_2();
                            nameValue.f(lang, objectName);
                            descriptionValue.f(lang, objecDescription);
                            activityDefinitionInterraction.v(nameValue);
                            activityDefinitionInterraction.r(descriptionValue);
                            activityDefinitionInterraction.t(interactionType);

                            object.h(activityDefinitionInterraction);
                        }

                        //Result
                        m_2 result = new m_2();

                        // Add score if the event is COMPLETE or ANSWER
                        if (displayVerb.equalsIgnoreCase("completed") || displayVerb.equalsIgnoreCase("answered"))
                        {
                            n_2 rusticiSoftScore = new n_2();
                            rusticiSoftScore.k(CollectionsUtils.optFloatFromMap(map, "EDUCATION_DATAMAP_RESULT_SCORE", 0.0f));
                            rusticiSoftScore.i(CollectionsUtils.optFloatFromMap(map, "EDUCATION_DATAMAP_RESULT_SCORE_MAX", 0.0f));
                            if(!TextUtils.isEmpty(displayVerb))
                            {
                                //If completed we have no responses
                                if(displayVerb.equals("answered"))
                                {
                                    result.n(CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_RESULT_REPONSE", ""));
                                }
                            }

                            if(tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_SUCESS") || tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_COMPLETION"))
                            {
                                result.k(CollectionsUtils.optBooleanFromMap(map,"EDUCATION_DATAMAP_RESULT_COMPLETION",false));
                                result.p(CollectionsUtils.optBooleanFromMap(map,"EDUCATION_DATAMAP_RESULT_SUCESS",false));
                            }

                            if(tincanMap.containsKey("EDUCATION_DATAMAP_RESULT_SCORE"))
                            {
                                result.o(rusticiSoftScore);
                            }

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
                                    h_2 extension = new h_2(new c_2(jsonStringExtensions));
                                    result.m(extension);
                                }
                            }
                        }


                        HashMap<String, Object> contextExtensionsMap = CollectionsUtils.optHashMapFromMap(map, "EDUCATION_DATAMAP_CONTEXT_DEFINITION_EXTENSIONS",null);

                        //Context
                        f_2 context = new f_2();

                        h_2 contextExtensions = createExtensionsFromMap(contextExtensionsMap);
                        if(contextExtensions != null)
                        {
                            context.o(contextExtensions);
                        }


                        g_2 contextActivities = new g_2();

                        //If ANSWER Parent and Grouping
                        if(!TextUtils.isEmpty(displayVerb))
                        {
                            if(displayVerb.equals("answered"))
                            {
                                List<a_2> activityListParent = new ArrayList<a_2>();
                                a_2 parent = new a_2();
                                String parentId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_PARENT_ID", "");
                                parent.i(parentId);
                                activityListParent.add(parent);

                                List<a_2> activityListGrouping = new ArrayList<a_2>();
                                a_2 grouping = new a_2();
                                String groupingId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_GROUPING_ID", "");
                                grouping.i(groupingId);
                                activityListGrouping.add(grouping);

                                contextActivities.j(activityListParent);

                                if(map.containsKey("EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY"))
                                {
                                    List<a_2> activityCategoryList = new ArrayList<a_2>();
                                    String categoryId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_ID", "");
                                    String categoryDefinitionType = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_DEFINITION_TYPE","");
                                    a_2 category = new a_2(categoryId,null,categoryDefinitionType);

                                    activityCategoryList.add(category);

                                    contextActivities.i(activityCategoryList);
                                }
                            }
                        }

                        if(map.containsKey("EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY"))
                        {
                            List<a_2> activityCategoryList = new ArrayList<a_2>();
                            String categoryId = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_ID", "");
                            String categoryDefinitionType = CollectionsUtils.optStringFromMap(map, "EDUCATION_DATAMAP_CONTEXT_CONTEXTACTIVITIES_CATEGORY_DEFINITION_TYPE", "");
                            a_2 category = new a_2(categoryId);
                            b_2 definition = new b_2();
                            definition.A(categoryDefinitionType);
                            category.h(definition);
                            activityCategoryList.add(category);
                            contextActivities.i(activityCategoryList);
                        }

                        context.n(contextActivities);



                        context.r("Android");

                        o_2 tincanStatement = new o_2(actor, verb, object, result, context);
                        tincanStatement.r(DateTime.now());
                        tincanStatement.B(DateTime.now());

                        tmpfile = File.createTempFile("NanoHTTPD-", "", new File(tmpdir));
                        Log.v("TINCAN ", " TINCAN createDataParserAsyncTask " + tmpfile.getAbsolutePath());
                        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tmpfile));
                        bufferedWriter.write(tincanStatement.b(_tincanDAO.f(), true));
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
                if(file != null)
                {
                    final String endpoint = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_ENDPOINT", "");
                    final String userName = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_USERNAME", "");
                    final String password = CollectionsUtils.optStringFromMap(tincanMap, "EDUCATION_DATAMAP_PASSWORD", "");
                    Map<String,String> fileMap = new HashMap<String, String>();
                    fileMap.put("dataFile",file.getAbsolutePath());
                    onRequestReceived(endpoint,userName,password,fileMap);
                }
            }
        };
        return asycTask;

    }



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
        AsyncTask<String, Integer, File> asyncTask = this.createDataParserAsyncTask(tincanMap);
        asyncTask.execute();
    }

    public void excecuteRequest(List<String> newRequestFile)
    {
        boolean isConnectionAvailable = this._isConnectivityAvailable;
        // We add the new request passed in parameter .
        saveRequestsInPersistance(newRequestFile);

        //if connection enabled, we execute all the request of the list.
        if (isConnectionAvailable)
        {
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
        if (newRequestFile != null)
        {
            _requestFiles.addAll(newRequestFile);
        }
        Collections.sort(_requestFiles);
        updatePreferences();
    }

    /**
     * Read the 4 parameters needed to create a collector info. We check if the
     * tmp string contains the 4 info. If not, the stored endpoint, user name
     * and password are used, and tmp is the file path when it has no ','.
     *
     * @param tmp - (String) contains one or four info, separated by ',', the
     *          last one being the path of the file to read from.
     * @return (String[]) : endpoint, user name, password and the content of the file.
     */
    public String[] readTempFiles(String tmp)
    {
        BufferedReader br = null;
        String[] result = tmp.split(",");

        // Only the file path is logged, the line also holds the credentials
        Log.v("WebServer", "Reading file : " + tmp.substring(tmp.lastIndexOf(',') + 1));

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
            while ((sCurrentLine = br.readLine()) != null)
            {
                System.out.println(sCurrentLine);
                address += sCurrentLine;
            }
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
        this._externalCacheDir = context.getExternalCacheDir();
        _sharedPref = context.getSharedPreferences(WebServerRequestController.class.getSimpleName(), Context.MODE_PRIVATE);
        if (_requestFiles == null)
        {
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
        editor.putStringSet(PREFERENCES_KEY_WEBSERVER_PULL, new LinkedHashSet<String>(_requestFiles));
        editor.commit();
    }

    @Override
    public void onConnectivityChanged(final boolean isConnected) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                _isConnectivityAvailable = isConnected;
                if (_isConnectivityAvailable) {
                    excecuteRequest(null);
                }
            }
        }).start();

    }

    @Override
    public void onRequestSaved(List<String> pathStringList) {

    }


    private h_2 createExtensionsFromMap(Map<String,Object> definitionExtensionsMap)
    {
        h_2 extensions = null;
        if(definitionExtensionsMap != null)
        {
            StringBuilder jsonExtensions = new StringBuilder("{");
            for(Map.Entry<String,Object> extentionsEntrySet : definitionExtensionsMap.entrySet())
            {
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
                    extensions = new h_2(new c_2(stringExtension));
                } catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return extensions;
    }

    private void buildInteractionComponents(String key, Map<String, Object> map, b_2 activityDefinitionInterraction) {
        ArrayList<j_2> interactionComponents = new ArrayList<>();
        LinkedHashMap<String, String> sourceInteractionComponent = (LinkedHashMap<String, String>) map.get(key);
        if(sourceInteractionComponent != null) {
            Set<Map.Entry<String, String>> sourceInteractionMap = sourceInteractionComponent.entrySet();
            for (Map.Entry<String, String> entry : sourceInteractionMap) {
                j_2 interactionComponent = new j_2();
                interactionComponent.h(entry.getKey());
                k_2 languageMap = new k_2();
                languageMap.f(TincanLocaleUtils.makeDefaultLanguageTag(), entry.getValue());
                interactionComponent.g(languageMap);
                interactionComponents.add(interactionComponent);
            }
            switch (key) {
                case "choices" :
                    activityDefinitionInterraction.q(interactionComponents);
                    break;
                case "source" :
                    activityDefinitionInterraction.x(interactionComponents);
                    break;
                case "target" :
                    activityDefinitionInterraction.z(interactionComponents);
                    break;
                case "steps" :
                    activityDefinitionInterraction.y(interactionComponents);
                    break;
                case "scale" :
                    activityDefinitionInterraction.w(interactionComponents);
                    break;
            }
        }

    }

    public Map<String,Object> getDefautTincanValues() {
        Map<String,Object> map = new HashMap<String,Object>();
        // Default grouping id
        map.put("EDUCATION_DATAMAP_GROUPING_ID","http://catalog.example/app/com.example.reader");

        return map;
    }

}
