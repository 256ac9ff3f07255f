/*
 * Wraps REST calls to the IoT Cloud Service and its asset and production monitoring applications,
 * using the server URL, client, logger and shared response field inherited from RESTClient. Device
 * onboarding runs registerDevice, then getActivationToken, then a direct activation post whose
 * endpointId becomes the device id; later messages use a token from getGlobalToken. Model creation
 * and deletion build URLs from the constants and urlMap, and several methods read their result
 * from the shared response field right after sendPostRequest, so that call order matters and calls
 * on one instance share that field. Production monitoring imports write a one-row CSV file into
 * the working directory and upload it as multipart form data.
 */
package com.oracle.iot.opc.demo.client.manager;

import com.oracle.iot.opc.demo.client.models.iot.ActivationRequest;
import com.oracle.iot.opc.demo.client.models.iot.Asset;
import com.oracle.iot.opc.demo.client.models.iot.AssetType;
import com.oracle.iot.opc.demo.client.models.iot.Device;
import com.oracle.iot.opc.demo.client.models.iot.DeviceModel;
import com.oracle.iot.opc.demo.client.models.iot.Message;
import com.oracle.iot.opc.demo.client.models.iot.pm.BaseModel;
import com.oracle.iot.opc.demo.client.models.iot.pm.MaintenanceSchedule;
import com.oracle.iot.opc.demo.client.models.iot.pm.ProductionLine;
import com.oracle.iot.opc.demo.client.models.iot.pm.ProductionPlan;
import com.oracle.iot.opc.demo.client.models.iot.pm.RoutingTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.json.JSONObject;

/**
 * This class provides an interface to asset monitoring and production monitoring
 * as well as the IoT Cloud Service.
 */
public class IOTCSAccessManager extends RESTClient {
    /**
     * Placed by writeLine between values; no separator follows the last value.
     */
    private static final char DEFAULT_SEPARATOR = ',';

    public static final String URL_POST_ASSET_TYPE = "/assetMonitoring/webapi/v2/assetTypes";
    public static final String URL_POST_ASSET = "/assetMonitoring/webapi/v2/assets";
    public static final String URL_AM_APP_CONTEXT = "/assetMonitoring/webapi/v2";
    public static final String URL_PM_APP_CONTEXT = "/productionMonitoring/webapi/v2";
    /**
     * whenImportingAFile appends "?entity=" and the entity name to this path.
     */
    public static final String PM_IMPORT_URL = URL_PM_APP_CONTEXT + "/imports";

    /**
     * createDeviceModel picks one of these two endpoints from its app argument.
     */
    public static final String URL_POST_DEVICE_MODEL_AM = "/iot/api/v2/apps/0-AB/deviceModels";
    public static final String URL_POST_DEVICE_MODEL_PM = "/iot/api/v2/apps/0-AC/deviceModels";

    public static final String URL_POST_DEVICE = "/iot/api/v2/devices";
    public static final String URL_POST_TOKEN = "/iot/api/v2/oauth2/token";
    public static final String URL_POST_DIRECT_ACTIVATION = "/iot/api/v2/activation/direct";
    public static final String URL_POST_INDIRECT_ACTIVATION =
            "/iot/api/v2/activation/indirect/device";
    public static final String URL_POST_MESSAGE = "/iot/api/v2/messages";

    public static final String URL_DEVICES = "/iot/api/v2/devices";
    public static final String URL_DEVICE_MODELS = "/iot/api/v2/deviceModels";

    /**
     * Maps a model type name to its URL path segment; createBaseModel looks up its modelType here,
     * so "ProductionPlan" posts to .../productionMonitoring/webapi/v2/production-plan. The map is
     * public, static and mutable, so a change affects every instance.
     */
    public static Map<String, String> urlMap = new HashMap<>();

    static {
        urlMap.put("Factory", "factories");
        urlMap.put("MachineType", "machineTypes");
        urlMap.put("Machine", "machines");
        urlMap.put("Product", "products");
        urlMap.put("Rule", "rules");
        urlMap.put("ProductionPlan", "production-plan");
        urlMap.put("ProductionLine", "production-line");
        urlMap.put("RoutingTask", "routing");
        urlMap.put("MaintenanceSchedule", "maintenance-schedule");

        urlMap.put("Asset", "assets");
        urlMap.put("AssetType", "assetTypes");
    }


    public IOTCSAccessManager(String serverURL, String user, String password) {
        super(serverURL, user, password);
    }


    /**
     * Creates a new device model.
     *
     * @param app the application context ["am", "pm"] for asset or production monitoring.
     * @return the http response code for the request
     */
    public int createDeviceModel(DeviceModel deviceModel, String app) {
        // Only "am" and "pm" are matched, ignoring case; any other value leaves requestURL as the
        // bare server URL, and a null app throws NullPointerException.
        String requestURL = serverURL;

        if (app.equalsIgnoreCase("am")) {
            requestURL += URL_POST_DEVICE_MODEL_AM;
        } else if (app.equalsIgnoreCase("pm")) {
            requestURL += URL_POST_DEVICE_MODEL_PM;
        }

        int status = sendPostRequest(requestURL, deviceModel);
        logger.debug("Create Device Model Response code: " + status);
        return status;
    }

    /**
     * Requests an OAuth2 token with the client-credentials grant and a JWT-bearer client assertion
     * sent as a form-encoded body; activation selects the activation scope, otherwise scope stays
     * empty. Returns the access_token field of the JSON reply.
     */
    public String getAccessTokenFromServer(String clientAssertion, boolean activation) {
        String requestURL = serverURL + URL_POST_TOKEN;
        logger.debug("Sending POST to: " + requestURL);

        String grantType = "grant_type=client_credentials";
        String scope = "";

        if (activation) {
            scope = "oracle/iot/activation";
        }

        String assertionType =
                "client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

        String payload =
                grantType + "&" + assertionType + "&client_assertion=" + clientAssertion + "&scope="
                + scope;
        // The logged copy leaves out the client_assertion value.
        logger.debug("Activation Token payload: " + grantType + "&" + assertionType + "&scope="
                     + scope);
        WebTarget target = client.target(requestURL);
        // This typed post throws WebApplicationException for a non-success status instead of
        // returning a body, and getString throws JSONException if access_token is absent.
        String responseBody = target.request(MediaType.APPLICATION_JSON_TYPE)
                                    .post(Entity.entity(payload,
                                                        MediaType
                                                                .APPLICATION_FORM_URLENCODED_TYPE),
                                          String.class);
        logger.debug("Token response received");
        JSONObject body = new JSONObject(responseBody);
        return body.getString("access_token");
    }

    /**
     * Sends the activation token as bearer and the activation id in X-ActivationId, and returns
     * the endpointId from the JSON reply; getDeviceId hands that value back as the device id.
     */
    public String sendDirectActivationRequest(String payload, String activationId, String token) {
        String requestURL = serverURL + URL_POST_DIRECT_ACTIVATION;
        logger.info("Sending POST to: " + requestURL);
        WebTarget target = client.target(requestURL);
        Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON_TYPE);
        builder.header("Authorization", "Bearer " + token);
        builder.header("X-ActivationId", activationId);

        String responsePayload = builder.post(Entity.json(payload), String.class);
        logger.debug("Activation Response: " + responsePayload);

        return new JSONObject(responsePayload).get("endpointId").toString();
    }

    /**
     * Registers a device by hardware id and name with its shared secret and returns the HTTP
     * status from sendPostRequest.
     */
    public int registerDevice(String hardwareId, String deviceName, String sharedSecret) {
        JSONObject deviceJson = new JSONObject();
        deviceJson.put("hardwareId", hardwareId);
        // getBytes() uses the platform default charset, so for non-ASCII secrets the Base64 text
        // depends on that charset.
        String encodedSecret = Base64.getEncoder().encodeToString(sharedSecret.getBytes());
        deviceJson.put("sharedSecret", encodedSecret);
        deviceJson.put("name", deviceName);

        String requestURL = serverURL + URL_POST_DEVICE;
        return sendPostRequest(requestURL, deviceJson.toString());
    }

    /**
     * Activates a device indirectly through a gateway. X-EndpointId carries the gateway's endpoint
     * id, and the returned endpointId is read from the response body.
     */
    public String activateIDC(ActivationRequest req, String token, String gatewayId) {
        String requestURL = serverURL + URL_POST_INDIRECT_ACTIVATION;
        logger.debug("Sending POST to: " + requestURL);
        WebTarget target = client.target(requestURL);
        Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON_TYPE);
        builder.header("Authorization", "Bearer " + token);
        builder.header("X-EndpointId", gatewayId);

        // The request's device payload is the JSON body; a non-success status throws
        // WebApplicationException from this typed post.
        String responsePayload = builder.post(Entity.json(req.getDevicePayload()), String.class);
        return new JSONObject(responsePayload).get("endpointId").toString();
    }

    /**
     * Builds a client assertion from the shared secret and activation id and exchanges it for a
     * token with the activation scope, which activateDevice must obtain before it can post.
     */
    public String getActivationToken(String activationId, String sharedSecret) {
        String clientAssertion =
                AuthenticationHelper.getClientAssertionForActivation(sharedSecret, activationId);
        return getAccessTokenFromServer(clientAssertion, true);
    }

    /**
     * Signs a messaging client assertion with a private key read from the classpath at
     * DirectActivationRequestHelper.PRIVATE_KEY_FILE_PATH and exchanges it for a token with an
     * empty scope; getResourceAsStream returns null when that resource is absent.
     */
    public String getGlobalToken(String deviceId) {
        InputStream privateKeyInput = this.getClass().getClassLoader()
                                          .getResourceAsStream(DirectActivationRequestHelper
                                                                       .PRIVATE_KEY_FILE_PATH);
        String clientAssertion =
                AuthenticationHelper.getClientAssertionForMessaging(privateKeyInput, deviceId);

        return getAccessTokenFromServer(clientAssertion, false);
    }

    /**
     * Steps run in a fixed order: activation token, then a payload built for the given device
     * model by DirectActivationRequestHelper, then the post; the token comes first because both
     * the helper and the request use it. Returns the new endpointId.
     */
    public String activateDevice(String activationId, String sharedSecret, String deviceModel) {

        String token = getActivationToken(activationId, sharedSecret);
        DirectActivationRequestHelper helper =
                new DirectActivationRequestHelper(activationId, sharedSecret, token);
        String payload = helper.getDirectActivationPayload(deviceModel);
        logger.debug("Activation payload: " + payload);
        return sendDirectActivationRequest(payload, activationId, token);
    }

    /**
     * Posts one message as the device named in X-EndpointId, authorized by the bearer token, and
     * returns the HTTP status.
     */
    public int sendDataMessage(String deviceId, String token, Message message) {
        String requestURL = serverURL + URL_POST_MESSAGE;
        logger.debug("Sending POST to: " + requestURL);

        WebTarget target = client.target(requestURL);
        Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON_TYPE);
        builder.header("Authorization", "Bearer " + token);
        builder.header("X-EndpointId", deviceId);

        // The message is wrapped in a one-element list, so the body is serialized from a list
        // rather than a single object.
        List<Message> messageList = new ArrayList<>();
        messageList.add(message);
        String payload = toJsonString(messageList);
        logger.debug("POST body: " + payload);

        // The response held in the shared field is closed before this post's response replaces it.
        closeResponse();
        response = builder.post(Entity.entity(payload, REQUEST_TYPE));
        logger.debug("POST message Response: " + response.getStatus());
        return response.getStatus();
    }


    public int deleteDevice(String deviceId) {
        String requestURL = serverURL + URL_DEVICES + "/" + deviceId;
        return sendDeleteRequest(requestURL);
    }

    public int deleteDeviceModel(String urn) {
        // force=true goes as a query parameter; urn is appended to the path as given.
        String requestURL = serverURL + URL_DEVICE_MODELS + "/" + urn + "?force=true";
        return sendDeleteRequest(requestURL);
    }

    /**
     * Builds {context}/{modelType}/{appModelId}: for example, app "pm", modelType "machines" and
     * id "42" give serverURL + "/productionMonitoring/webapi/v2/machines/42". As in
     * createDeviceModel, only "am" and "pm" select a context.
     */
    public int deleteAppModel(String appModelId, String modelType, String app) {
        String requestURL = serverURL;
        if (app.equalsIgnoreCase("am")) {
            requestURL += URL_AM_APP_CONTEXT + "/" + modelType + "/" + appModelId;
        } else if (app.equalsIgnoreCase("pm")) {
            requestURL += URL_PM_APP_CONTEXT + "/" + modelType + "/" + appModelId;
        }
        return sendDeleteRequest(requestURL);
    }

    /**
     * The hardware id also serves as the activation id. The registration status is not checked, so
     * activation is attempted whatever registration returned. Each device gets a new secret, which
     * registration and activation both use.
     */
    public String getDeviceId(String hardwareId, String deviceName, String deviceModel) {
        String sharedSecret = AuthenticationHelper.createSharedSecret();
        registerDevice(hardwareId, deviceName, sharedSecret);
        return activateDevice(hardwareId, sharedSecret, deviceModel);
    }

    public Device getDevice(String deviceId) {
        String requestURL = serverURL + URL_DEVICES + "/" + deviceId;
        // sendGetRequest must run first because getResponseObject reads the reply it leaves in the
        // shared response field.
        sendGetRequest(requestURL);
        Device device = (Device) getResponseObject(Device.class);
        logger.debug("Got device: " + toJsonString(device));
        return device;
    }

    public int createAssetType(AssetType assetType) {
        String requestURL = serverURL + URL_POST_ASSET_TYPE;

        int status = sendPostRequest(requestURL, assetType);
        logger.debug("Create Asset Type Response Code: " + status);

        // Reads the body of the reply that sendPostRequest left in the inherited response field. A
        // JAX-RS entity stream can be read only once, so nothing may read it earlier. The body is
        // parsed only for logging, and JSONException is thrown if it is not a JSON object.
        String responseBody = response.readEntity(String.class);
        logger.debug("Create Asset Type response: " + responseBody);
        JSONObject jobj = new JSONObject(responseBody);
        logger.debug("Create Asset Type response: " + jobj);

        return status;
    }


    /**
     * Returns the name field of the JSON reply; the status from sendPostRequest is not used.
     */
    public String createAsset(Asset asset) {
        String requestUrl = serverURL + URL_POST_ASSET;

        sendPostRequest(requestUrl, asset);

        String responseBody = response.readEntity(String.class);
        logger.debug("Create Asset response: " + responseBody);
        JSONObject jobj = new JSONObject(responseBody);
        logger.debug("Create Asset response: " + jobj);

        return jobj.get("name").toString();
    }

    /**
     * Posts to the segment that urlMap gives for modelType, so modelType "Machine" posts to
     * serverURL + "/productionMonitoring/webapi/v2/machines", and returns the id field of the JSON
     * reply.
     */
    public String createBaseModel(BaseModel baseModel, String modelType) {
        logger.debug("createBaseModel() modelName = " + modelType + " model = " + baseModel + "\n");
        String requestURL =
                serverURL + URL_PM_APP_CONTEXT + "/" + urlMap.get(modelType);
        int status = sendPostRequest(requestURL, baseModel);

        String responseBody = response.readEntity(String.class);
        logger.info("Create PM Model Response Code: " + status);
        logger.debug("Create PM Model response: " + responseBody);

        return new JSONObject(responseBody).get("id").toString();
    }


    /**
     * Uploads the file as multipart form data to the import endpoint for entity and returns the
     * status; the local response is separate from the inherited response field, which this call
     * leaves alone.
     */
    public int whenImportingCSV(File file, String entity) throws Exception {
        FormDataMultiPart dataObject = givenFileToUpload(file);
        Response response = whenImportingAFile(MediaType.MULTIPART_FORM_DATA_TYPE, dataObject,
                                               entity);
        return response.getStatus();
    }

    protected FormDataMultiPart givenFileToUpload(File csvFile) throws Exception {

        FormDataMultiPart upload = new FormDataMultiPart();
        // CSV type file path
        File absoluteFile = new File(csvFile.getAbsolutePath());
        // The file is sent in a single body part named "config", typed as multipart form data.
        upload.bodyPart(new FileDataBodyPart("config", absoluteFile,
                                             MediaType.MULTIPART_FORM_DATA_TYPE));

        return upload;
    }

    protected Response whenImportingAFile(MediaType fileType,
                                          FormDataMultiPart payload,
                                          String entity) {

        return whenPostRequestIsIssued(serverURL + PM_IMPORT_URL +
                                       "?entity=" + entity,
                                       payload, fileType);
    }

    protected Response whenPostRequestIsIssued(String url,
                                               FormDataMultiPart payload,
                                               MediaType mediaType) {
        // A separate client is built with MultiPartFeature registered, which Jersey needs to write
        // FormDataMultiPart entities; the shared client is not used for this upload.
        Client client = createHttpClient(MultiPartFeature.class);
        WebTarget target = client.target(url);
        return target.request().post(Entity.entity(payload, mediaType));
    }


    /**
     * Builds one CSV row for a RoutingTask: product id, routing id, name (empty when null), then
     * each machine id. For example, P1, R1, a null name and machines [M1, M2] give "P1,R1,,M1,M2".
     * Any other BaseModel subtype makes the cast throw ClassCastException.
     */
    public File givenCSVForNewRouting(BaseModel baseModel) throws IOException {
        RoutingTask importInfo = (RoutingTask) baseModel;
        List<String> csvList = new ArrayList<>();
        csvList.add(importInfo.getProductId());
        csvList.add(importInfo.getId());
        csvList.add(importInfo.getName() == null ? "" : importInfo.getName());
        csvList.addAll(importInfo.getMachines());
        String csvFileName = "routing.csv";
        return givenCSVList(csvList, csvFileName);
    }

    /**
     * Row order is id, name (empty when null), factory id, then each machine id; baseModel must be
     * a ProductionLine.
     */
    public File givenCSVForNewProductionLine(BaseModel baseModel) throws IOException {
        ProductionLine importInfo = (ProductionLine) baseModel;
        List<String> csvList = new ArrayList<>();
        csvList.add(importInfo.getId());
        csvList.add(importInfo.getName() == null ? "" : importInfo.getName());

        csvList.add(importInfo.getFactoryId());
        csvList.addAll(importInfo.getMachines());
        String csvFileName = "productionline.csv";
        return givenCSVList(csvList, csvFileName);
    }

    /**
     * Row order is start time, end time, product id, factory id, production line id, routing task
     * id, machine id, expected quantity. The four optional ids become empty fields when null,
     * while start and end time must be non-null because toString is called on them.
     */
    public File givenCSVForNewProductionPlan(BaseModel baseModel) throws IOException {
        ProductionPlan importInfo = (ProductionPlan) baseModel;
        List<String> csvList = new ArrayList<>();
        csvList.add(importInfo.getStartTime().toString());
        csvList.add(importInfo.getEndTime().toString());
        csvList.add(importInfo.getProductId());
        csvList.add(importInfo.getFactoryId() == null ? "" : importInfo.getFactoryId());
        csvList.add(importInfo.getProductionLineId() == null ? "" : importInfo.getProductionLineId());
        csvList.add(importInfo.getRoutingTaskId() == null ? "" : importInfo.getRoutingTaskId());
        csvList.add(importInfo.getMachineId() == null ? "" : importInfo.getMachineId());
        // Concatenating with an empty string turns the quantity into its string form.
        csvList.add(importInfo.getExpectedQuantity() + "");
        String csvFileName = "productionplan.csv";
        return givenCSVList(csvList, csvFileName);
    }

    public File givenCSVForNewMaintenanceSchedule(BaseModel baseModel) throws IOException {
        MaintenanceSchedule importInfo = (MaintenanceSchedule) baseModel;
        List<String> csvList = new ArrayList<>();
        // The row holds only the time window strings, one field each; baseModel must be a
        // MaintenanceSchedule.
        csvList.addAll(importInfo.getTimeWindows());
        String csvFileName = "maintenanceschdule.csv";
        return givenCSVList(csvList, csvFileName);
    }

    private File givenCSVList(List<String> csvList, String csvFileName) throws IOException {
        // An empty first part resolves csvFileName against the current working directory. Each
        // call with the same name therefore overwrites the previous file, since FileWriter
        // truncates it and writes in the platform default charset.
        Path pathObj = Paths.get("", csvFileName);
        Path absolutePath = pathObj.toAbsolutePath();
        File csvFile = new File(absolutePath.toString());
        try (FileWriter fileWriter = new FileWriter(csvFile)) {
            writeLine(fileWriter, csvList);
            fileWriter.flush();
        }
        return csvFile;
    }

    /**
     * Writes one row: values joined by DEFAULT_SEPARATOR, with no surrounding quotes, ending in
     * "\n". A null value throws NullPointerException in followCSVformat.
     */
    private static void writeLine(Writer w, List<String> values) throws IOException {

        char customQuote = ' ';
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (!first) {
                // The separator goes before every value except the first, so the row has no
                // leading or trailing comma.
                sb.append(DEFAULT_SEPARATOR);
            }
            if (customQuote == ' ') {
                sb.append(followCSVformat(value));
            } else {
                sb.append(customQuote).append(
                        followCSVformat(value)).append(customQuote);
            }
            first = false;
        }
        sb.append("\n");
        w.append(sb.toString());
    }

    private static String followCSVformat(String value) {

        String result = value;
        // Each embedded double quote is doubled, so a"b becomes a""b; all other characters pass
        // through unchanged.
        if (result.contains("\"")) {
            result = result.replace("\"", "\"\"");
        }
        return result;
    }
}
