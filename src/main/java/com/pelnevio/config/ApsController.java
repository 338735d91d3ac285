package com.pelnevio.config;

import com.talnoria.ahd.net.HttpRequest;
import com.talnoria.ahd.net.HttpResponseHolder;
import com.talnoria.ahd.net.HttpUtil;
import com.talnoria.ahd.net.TlsSocketFactoryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * The ApsController class supports the APS-CDC interface between the AHD
 * and the WAN Server.
 * 
 * <p>The public methods are
 * 
 * <code>
 * <pre>
 * ApsController.isInitialized()=: 
 *                               Check if constructor ran successfully.
 * ApsController.getLastError()=: 
 *                               If an error occurred, this will contain
 *                               the string describing it.
 * ApsController.shutdown()=:    Disconnects the MQTT client and saves the APB.
 * </pre>
 * </code>
 * 
 * <p>When the APB is downloaded from the WAN Server, this class subscribes
 * to the command topics of all supported mechanisms on the mqtt server
 * presented in the APB. All messages received are passed on to the callback
 * <code>ApsMessageListener.handleCommand()</code> and the response it
 * returns is published back to the WAN Server.
 * When the connection to the mqtt server is lost, the callback
 * <code>ApsMessageListener.onConnectionLost()</code> will be called.
 * </p>
 * 
 * @see com.pelnevio.config.ApsMessageListener
 * @see com.pelnevio.config.ApbConfig
 */
public class ApsController
{
    /**
     * Log tag for every message except the ones from saveApbFile() and loadApb().
     */
    private static final String tag                     = ApsController.class.getName();
    private              ApbConfig apb                  = null;
    private              MqttConnection mqttConnection  = null;
    /**
     * Set only by a successful connect and cleared by connectionLost() or a clean shutdown().
     * shutdown() publishes, saves and disconnects only while it is true.
     */
    private volatile     boolean connected              = false;
    private              SSLSocketFactory socketFactory = null;
    private              String mqttUrl                 = null;
    private              String persistenceDir          = null;
    private              String template                = null;
    private              Map<String, String> supportedOperations = null;
    private              ApsMessageListener callback    = null;
    private              ApsLogger logger               = null;
    /**
     * Empty or null means saveApbFile() writes nothing. The file-loading constructor never changes
     * it, so it stays empty there.
     */
    private              String savePath                = "";
    private              boolean initialized            = false;
    private              String oauthToken              = null;
    private              String apbUrl                  = null;
    private              String lastError               = "";
    /**
     * POSTed whenever template is null. Only supportedMH and exchangeMechanism carry values; every
     * other element is empty.
     */
    private              String defaultApbXml =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<aps:APB xmlns:aps=\"http://continuaalliance.org/aps-cd" +
            "c\" xmlns:xsi = \"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation = \"http://continuaal" +
            "liance.org/aps-cdc http://www.continuaalliance.org/hData/APS/2013/01/APBConfigResource.xsd\">\n  <aps" +
            ":supportedMH>APS-CDC-WAN</aps:supportedMH>\n  <aps:exchangeMechanism>MQTT</aps:exchangeMechanism>\n" +
            "  <aps:shoulderTapMechanism></aps:shoulderTapMechanism>\n  <aps:WANAPBI></aps:WANAPBI>\n  <aps:AHDAPBI" +
            "></aps:AHDAPBI>\n  <aps:APS_ExchangeURL></aps:APS_ExchangeURL>\n  <aps:APSState></aps:APSState>\n " +
            " <aps:expirationTime></aps:expirationTime>\n  <aps:requiredResponseTime></aps:requiredResponseTime>\n" +
            "  <aps:clientId></aps:clientId>\n  <aps:AHDCredential></aps:AHDCredential>\n</aps:APB>";

    /**
     * Constructor for the controller that creates the APB resource on the WAN
     * Server and downloads it.
     * 
     * @param savePath       The local filename to which this APB is saved.
     *                       If null or empty, the APB is not saved.
     * @param supportedOperations
     *                       The interface specific operations supported by
     *                       this APS. Its keys are matched against the APB's
     *                       supported mechanisms to determine what the MQTT
     *                       client will subscribe to; its first non-empty value
     *                       is appended to the base URL for the POST of the APB.
     * @param baseUrl        The base URL to the WAN Server. It must contain 'https'.
     *                       If the URL returned by the WAN Server does not contain
     *                       'http' it will be used as a partial URL to the APS 
     *                       resource and appended to this base Url.
     * @param template       A valid APB, XML formated String, to POST to the Server.
     *                       If null, a default APB is used.
     * @param socketFactory  A configured SSLSocketFactory object to use to
     *                       access the WAN Server and the MQTT server. If null,
     *                       a default one is built for the MQTT connection.
     * @param persistenceDir The directory to use for MQTT persistence.
     * @param callback       A handler object that implements the methods of
     *                       the ApsMessageListener interface.
     * @param logger         The object implementing the ApsLogger interface to use to 
     *                       record the log messages and errors.
     * @param oauthToken     The OAuth token to use to authenticate with the WAN Server.
     * 
     * @throws KeyManagementException    Thrown if KeyManager or TrustManager couldn't 
     *                                   be initialized.
     * @throws MalformedURLException     Thrown if the WAN Server URL is malformed.
     * @throws NoSuchAlgorithmException  Thrown if loading the KeyManager or TrustManager 
     *                                   cannot be read.              
     */
    public ApsController(
                         String savePath,
                         Map<String, String> supportedOperations,
                         String baseUrl,
                         SSLSocketFactory socketFactory,
                         String template,
                         String persistenceDir,
                         ApsMessageListener callback,
                         ApsLogger logger,
                         String oauthToken)
    throws KeyManagementException, MalformedURLException, NoSuchAlgorithmException, IOException
    {
        this.oauthToken         = oauthToken;
        this.logger             = logger;
        this.persistenceDir     = persistenceDir;
        this.callback           = callback;
        this.supportedOperations= supportedOperations;
        this.socketFactory      = socketFactory;
        this.template           = template;
        this.savePath           = savePath;
        // apb is still null here, so startAps() always takes the download path. initialized stays
        // false on any failure in that path.
        this.initialized        = startAps(baseUrl);
    }
    
    
    /**
     * Constructor for the controller that reads the APB resource from a local XML file.
     * 
     * @param supportedOperations
     *                       The interface specific operations supported by
     *                       this APS.
     * @param baseUrl        The base URL to the WAN Server. It must contain 'https'.
     * @param socketFactory  A configured SSLSocketFactory object to use to
     *                       access the MQTT server. If null, a default one is
     *                       built.
     * @param apbFile        The filename of the APB resource XML to use. If it
     *                       cannot be read, the APS is not started.
     * @param persistenceDir The directory to use for MQTT persistence.
     * @param callback       A handler object that implements the methods of
     *                       the ApsMessageListener interface.
     * @param logger         The object implementing the ApsLogger interface to use to 
     *                       record the log messages and errors.
     * @param oauthToken     The OAuth token to use to authenticate with the WAN Server.
     *           
     * @throws KeyManagementException    Thrown if KeyManager or TrustManager couldn't 
     *                                   be initialized.
     * @throws MalformedURLException     Thrown if the WAN Server URL is malformed.
     * @throws NoSuchAlgorithmException  Thrown if loading the KeyManager or TrustManager 
     *                                   cannot be read.             
     */
    public ApsController(
                         Map<String, String> supportedOperations,
                         String baseUrl,
                         SSLSocketFactory socketFactory,
                         String apbFile,
                         String persistenceDir,
                         ApsMessageListener callback,
                         ApsLogger logger,
                         String oauthToken)
    throws KeyManagementException, MalformedURLException, NoSuchAlgorithmException, IOException
    {
        this.oauthToken         = oauthToken;
        this.logger             = logger;
        this.persistenceDir     = persistenceDir;
        this.callback           = callback;
        this.supportedOperations= supportedOperations;
        this.socketFactory      = socketFactory;
        
        // A missing, unreadable or empty file leaves apb null, so startAps() is never called and
        // initialized stays false. savePath keeps its empty default, so an APB loaded this way is
        // never written back by saveApbFile().
        this.apb = this.loadApb(apbFile);
        if (null != this.apb)
            this.initialized = this.startAps(baseUrl);
    }
  
    
    private void logResponse(HttpResponseHolder result)
    {
        // All of this goes out at detail level 2, including the full response body.
        logger.log(2,this.tag,"Response code: " + result.getCode());
        logger.log(2,this.tag,"Response message: " + result.getMessage());
        logger.log(2,this.tag,"Response description: " + result.getDetail());
        logger.log(2,this.tag,"Response itself: " + result.getBody());
    }
    
    
    private void saveApbFile(String filename,ApbConfig apb)
    {
        // A null or empty name is the normal way to turn saving off and is not treated as an
        // error.
        if (null == filename || filename.isEmpty())
            logger.log(1,"NotUsed", "Filename not provided, APS is not being saved.");
        else
        {
            File f = new File(filename);
            f.setWritable(true);
            if (!f.exists())
            {
                // A failure here is only logged. The FileOutputStream below still tries to open
                // the same path.
                try { f.createNewFile(); }
                    catch (IOException e) 
                    { 
                        logger.log(0,"NotUsed","IOException creating APS save file. Message: " + e.getMessage());
                        e.printStackTrace();
                    }                
            }
            FileOutputStream writer = null;
            try
            {
                writer = new FileOutputStream(f);
                // With a null apb the file is still opened and truncated to zero bytes. The XML is
                // encoded with the platform default charset.
                if (null != apb) writer.write(apb.toXml().getBytes());
            }
            catch (FileNotFoundException e)
            { 
                logger.log(0,"NotUsed","FileNotFoundException creating output stream to write to APS file. Message: " + e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e)
            { 
                logger.log(0,"NotUsed","IOException creating output stream to write to APS file. Message: " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (null != writer)
                {
                    try { writer.close(); }
                    catch (IOException e)
                    {
                        logger.log(0,"NotUsed","IOException closing APS file. Message: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    
    public static boolean fileExists(String filename)
    {
        File f = new File(filename);
        if (f.exists()) return true;
        else return false;
    }
    
    
    private boolean putApbState(String state, String url) throws KeyManagementException, MalformedURLException, NoSuchAlgorithmException, IOException
    {
        logger.log(1,this.tag,"PUT the APB resource with updated state at URL " + url);
        // The local state changes before the request is sent, so it stays changed even when the
        // PUT does not return 200. The state string itself is the whole request body, sent to the
        // APSState sub-resource.
        this.apb.setState(state);
        HttpResponseHolder result = new HttpRequest(null, url, this.socketFactory)
                                        .setMethod(HttpRequest.HttpMethod.PUT)
                                        .setUserAgent("Health@Home-mOXP")
                                        .setHeader("Content-Type","application/xml")
                                        .setAuthorization("Bearer " + this.oauthToken)
                                        .setUrlEncode(false)
                                        .executePut(state);
        this.logResponse(result);
        // Only 200 counts as success. Every other code gives false, including the other 2xx codes.
        return (200 == result.getResponseCode())? true : false;
    }
    
    
    // Returns the topic levels, or null if the topic does not belong to this APS.
    private String[] validateTopic(String topic, byte[] message)
    {
        String[] breakdown = null;
        String[] levels;
        logger.log(2,this.tag,"Message received: \n     Topic: " + topic + "\n     Message: " +  new String(message));
        
        // Perform some checking to make sure that this is a valid APS command.
        levels = topic.split("/");
        // The topic needs at least five levels, e.g. cha/x/W1/A1/cmd: level 2 must equal the WAN
        // APBI, level 3 the AHD APBI, and level 4 is the command. A shorter topic throws
        // ArrayIndexOutOfBoundsException on the callback thread. A first level other than cha is
        // only logged, and the message is still accepted.
        if (!levels[0].equals("cha"))
            logger.log(1,this.tag,"Not a Continua topic; Passing message on anyways.");
        // The AHD APBI is checked before the WAN APBI, so a topic that is wrong in both logs only
        // the AHD mismatch.
        if (!levels[3].equals(this.apb.getAhdApbi())) 
            logger.log(0,this.tag,
                       "The sent Ahd APBI " + levels[3] + " is not the AHD APBI " + this.apb.getAhdApbi() +
                       " of this APS. This message will not be processed.");
        else if (!levels[2].equals(this.apb.getWanApbi()))
            logger.log(0,this.tag,
                       "The sent WAN APBI " + levels[2] + " is not the WAN APBI " + this.apb.getWanApbi() +
                       " of this APS. This message will not be processed.");
        else
        {
            logger.log(2,this.tag,"The message type is: " + levels[4]);
            breakdown = levels;
        }
        return breakdown;
    }
    
    
    private ApbConfig loadApb(String filename)
    {
        ApbConfig result = null;
                
        try
        {
            byte[] xml = HttpUtil.readFileBytes(filename);
            // An empty file is treated like a missing one and yields null.
            result = (null != xml && xml.length > 0)? new ApbConfig(new String(xml)) : null;
        }
        catch (FileNotFoundException e) 
        { logger.log(1,"NotUsed","APS save file not found. Will generate a new one on exit."); }
        catch (IOException e) 
        { logger.log(0,"NotUsed","IOException reading file. Will not use it.  Message: " + e.getMessage()); }
        return result;
    }
    
    
    /**
     * Downloads or reuses the APB, connects to MQTT and publishes CONNECTED. Returns true only
     * when every step succeeds. Each failure returns false at once.
     */
    private boolean startAps(String baseUrl) 
        throws KeyManagementException, MalformedURLException, NoSuchAlgorithmException, IOException
    {
        boolean result = false;
        int     connectionState;
        String  apbUrl, mqttUrl;
        // Starts empty, so an all-empty map of values leaves it empty and nothing is POSTed. The
        // first non-empty value in the map's iteration order is used, so the choice depends on the
        // Map implementation passed in.
        String  supportedOperation = "";

        // Sanity checks on the service list and connect mechanism
        if (this.supportedOperations.isEmpty())
        {
            this.lastError = "The supported APS operation list is null or empty.";
            logger.log(0,this.tag,this.lastError);
        }
        else if (null == baseUrl)
        {
            this.lastError = "The Base URL for the APS POST operation is null or empty.";
            logger.log(0,this.tag,this.lastError);
        }
        else if (!baseUrl.contains("https"))
        {
            this.lastError = "The URL for the APS POST operation did not contain 'https'.";
            logger.log(0,this.tag,this.lastError);
        }
        else
        {
            // Use the first non-empty operation in the supported list.
            for (String so : this.supportedOperations.keySet())
                if (!(supportedOperation = this.supportedOperations.get(so)).isEmpty()) break;
            
            // Reached with an empty value only when every value in the map is empty. startAps()
            // then returns false without setting lastError.
            if (!supportedOperation.isEmpty())
            {
                // Get the APB resource.
                connectionState = (null == this.apb)? // Zero means Download the APB. 
                                    0
                                    :
                                    1;                // Use the APB loaded from the file.
    
                switch(connectionState)
                {
                case 0: // Create the APS from scratch
                    logger.log(1,this.tag,"Creating the APS from scratch.");
                    apbUrl = this.postApbResource(baseUrl + "/" + supportedOperation);
                    if (null == apbUrl)
                    {
                        this.lastError = "Did not obtain the URL to the APS resource on the WAN server.";
                        logger.log(0,this.tag,this.lastError);
                        return result;
                    }
                    
                    this.apbUrl = (apbUrl.contains("http"))? apbUrl : baseUrl + "/" + apbUrl;
                    String apbXml = this.getApbResource(this.apbUrl);
                    if (null == apbXml) 
                    {
                        this.lastError = "Did not obtain the APS resource from the WAN server.";
                        logger.log(0,this.tag,this.lastError);
                        return result;
                    }
                    logger.log(1,this.tag,"Create the APS and connect to the MQTT server.");
                    this.apb = new ApbConfig(apbXml);
                                    
                // No break comes before this label. A freshly downloaded APB falls through from
                // case 0 and is connected the same way as one loaded from a file.
                case 1: // Or, if the APB was loaded by the constructor, 
                        // connect to the MQTT server.
                        // No connection state needs to be updated on the ApbConfig object or on the WAN Server
                    
                    if (null == (mqttUrl = this.apb.getApsExchangeUrl()))
                    {
                        this.lastError = "Did not get the URL to the MQTT server.";
                        logger.log(0,this.tag,this.lastError);
                        return result;
                    }
                    // Map the TLS scheme names to the 'ssl' scheme.
                    if (mqttUrl.contains("tls"))       mqttUrl = mqttUrl.replace("tls","ssl");
                    else if (mqttUrl.contains("mqtts"))mqttUrl = mqttUrl.replace("mqtts","ssl");
                    this.mqttUrl = mqttUrl;
                    logger.log(1,this.tag,"The WAN server indicates that the MQTT server is at URL " + this.mqttUrl);
                    
                    // A failed connect returns false but keeps the downloaded apb, and connected
                    // stays false.
                    if (!this.connectMqtt(this.mqttUrl)) return result;
                    
                    // Only a freshly downloaded APB subscribes and updates the server. A
                    // file-loaded APB reconnects with the same client id and a non-clean session,
                    // so the broker keeps its earlier subscriptions.
                    if (0 == connectionState)
                    {
                        if (!this.subscribeCommands())
                            return result;
                        
                        // Indicate to the server that we are managing the APS now -- if not already set.
                        if (!this.apb.getState().contains("ENABLED"))
                        {
                            // The file is saved here only after the server accepts ENABLED. An APB
                            // that already arrived ENABLED is first written at shutdown.
                            if (!this.putApbState("ENABLED",this.apbUrl + "/APSState"))
                                return result;
                            if (null != this.apb)
                                this.saveApbFile(savePath,this.apb);
                        }
                    }

                    // The 'always', no matter what, part.
                    try
                    {
                        // Tell the WAN server that we are connected.
                        this.mqttConnection.publish(this.apb.getStatusPath(),2,"CONNECTED".getBytes());
                        logger.log(1,this.tag,"Publishing to topic " + this.apb.getStatusPath() + " successful");
                    }
                    catch (MqttException me) 
                    { 
                        // After this failure the client is still connected and connected is still
                        // true, so shutdown() can still close it. startAps() returns false.
                        this.lastError = "MqttException attempting to publish status. Message:" + me.getMessage();
                        logger.log(0,this.tag,this.lastError);
                        me.printStackTrace(); 
                        break;
                    }
                    result = true; 
                    break;
                default: // Cannot occur.
                break;
                }
            }
        }

        return result;
    }
    
    
    private String postApbResource(String apbUrl) 
            throws KeyManagementException, MalformedURLException, NoSuchAlgorithmException, IOException
    {
        logger.log(1,this.tag,"POST the AHD component of the APB resource to the URL " + apbUrl);
        
        String url = apbUrl;
        // Only a null template falls back to defaultApbXml. An empty template is sent as is.
        String payload = (null == this.template)? this.defaultApbXml : this.template;

        HttpResponseHolder result = new HttpRequest(null, url, this.socketFactory)
                .setMethod(HttpRequest.HttpMethod.POST)
                .setUserAgent("Health@Home-mOXP")
                .setHeader("Content-Type","application/xml")
                .setAuthorization("Bearer " + this.oauthToken)
                .setUrlEncode(false)
                .executePost(payload);
        this.logResponse(result);
        // Only 201 Created yields a URL, taken from the Location header. Every other code gives
        // null.
        return (201 == result.getResponseCode() && null != result.getConnection())?
                result.getConnection().getHeaderField("Location")
                :
                null;
    }
    
    
    private String getApbResource(String apbUrl) 
        throws KeyManagementException, MalformedURLException, NoSuchAlgorithmException, IOException
    {
        logger.log(1,this.tag,"GET the APB resource from WAN Server at URL " + apbUrl);
        HttpResponseHolder result = new HttpRequest(null, apbUrl, this.socketFactory)
                .setMethod(HttpRequest.HttpMethod.GET)
                .setUserAgent("Health@Home-mOXP")
                .setHeader("Content-Type","application/xml")
                .setAuthorization("Bearer " + this.oauthToken)
                .setUrlEncode(false)
                .executeGet();
        this.logResponse(result);
        // Any code other than 200 gives null, which startAps() reports as a failed download.
        return (200 != result.getResponseCode())? null : result.getBody();  
    }
   
    
    private boolean subscribeCommands() 
    {
        boolean result;
        try
        {
            // Subscribes at QoS 2 only to mechanisms that are both in the APB and keys of
            // supportedOperations; all others are logged and skipped. With no match at all the
            // method still returns true. The first MqttException returns false, and subscriptions
            // made before it remain.
            for (String mechanism: this.apb.getSupportedMechanisms())
            {
                if (!this.supportedOperations.containsKey(mechanism))
                    logger.log(2,this.tag,"WAN service does not support the " + mechanism + " command engine");
                else
                {
                    this.mqttConnection.subscribe(this.apb.getMessagePath(mechanism),2);
                    logger.log(2,this.tag,"Mqtt subscription to " + mechanism + " successful");
                }
            }
            result = true;
        }
        catch (MqttException me) 
        { 
            this.lastError = "MqttException attempting to subscribe to command. Message:" + me.getMessage();
            logger.log(0,this.tag,this.lastError);
            me.printStackTrace(); 
            result = false; 
        }
        return result;
    }
    
    
    private boolean connectMqtt(String url) throws KeyManagementException, NoSuchAlgorithmException
    {
        boolean result = true;
        
        // The Paho file persistence requires write access to the directory passed in.
        try 
        { 
            mqttConnection = new MqttConnection(url,this.apb.getClientId(),this.persistenceDir);
            logger.log(1,this.tag,"MqttClient object created with client id: " + this.apb.getClientId());
        }
        catch(MqttException me)
        { 
            logger.log(0,this.tag,"MqttException on MQTT Client creation. Reason " + me.getMessage()); 
            me.printStackTrace(); 
            return false; 
        }
        
        // Every option below must be set before connect(), which hands the options to the client.
        // Later changes apply only to a later connect.
        mqttConnection.setCredentials(this.apb.getAhdApbi(),this.apb.getAhdCredential());
        mqttConnection.setCallback(new MqttEventListener());
        // The will publishes LOST, retained at QoS 2, on the same status topic that receives
        // CONNECTED from startAps() and CLOSED from shutdown(). The broker sends it if the client
        // drops without disconnecting.
        mqttConnection.configureWill(2,this.apb.getStatusPath());
        // The interval is in seconds.
        mqttConnection.setKeepAlive(60);
        
        // Only the MQTT connection gets a built factory. The HTTP requests receive the field as it
        // is, null included.
        if (null == this.socketFactory)
            mqttConnection.setSocketFactory(new TlsSocketFactoryBuilder(false).getSocketFactory());
        else
            mqttConnection.setSocketFactory(this.socketFactory);
        
        try 
        { 
            this.mqttConnection.connect(); 
            connected = true; 
            logger.log(1,this.tag,"Mqtt Client successfully connected to MQTT server.");
        }
        catch(MqttSecurityException mse)
        {
            this.lastError = "MqttSecurityException on connect. Reason " + mse.getMessage(); 
            logger.log(0,this.tag,this.lastError);
            result = false;
        }
        catch(MqttException me)
        { 
            this.lastError = "MqttException on connect. Reason " + me.getMessage(); 
            logger.log(0,this.tag,this.lastError);
            result = false;
        }
        return result;
    }
    
    
    public boolean isInitialized() { return this.initialized; }
    
    
    /**
     * Shutdown the APS controller. Publishes the CLOSED status, saves the APB
     * file and disconnects the MQTT client.
     * 
     * @return  true if the operation was successful; false if not. Will return false 
     *          if an error occurred while attempting to shutdown. Use getLastError()
     *          to get the string describing the error in the log.
     */
    public boolean shutdown()
    {
        boolean result = false;
        
        logger.log(1,this.tag,"Shutting down the APS controller. Closing the MQTT connection if not closed.");
        // When not connected, including after a lost connection, nothing is published or saved and
        // true is returned.
        if (this.connected)
        {
            try
            {
                // Close shop.
                if (null != this.apb)
                {
                    // CLOSED is published before the save and the disconnect. If it throws,
                    // neither of them runs, connected stays true, and a later call tries again.
                    this.mqttConnection.publish(this.apb.getStatusPath(),2,"CLOSED".getBytes());
                    this.saveApbFile(savePath,this.apb);
                }
                
                this.mqttConnection.disconnect();
                this.connected = false;
            }
            catch (MqttException me) 
            { 
                this.lastError = "MqttException closing Mqtt connection. Message: " + me.getMessage(); 
                logger.log(0,this.tag,this.lastError);
                me.printStackTrace(); 
                return result; 
            }
        }
        return true;
    }
    
    
    public String getLastError() { return this.lastError; }
    
    
    // Handles posting the APS callback off in a separate thread.
    private class CallbackTask implements Runnable
    {
        String event;
        byte[] payload;
        
        /**
         * This form marks a lost connection, and payload stays null.
         */
        CallbackTask() { event = "LOST"; }
        
        CallbackTask(String event, byte[] message)
        {
            this.event = event;
            this.payload = message;
        }
        
        /**
         * Runs on its own thread, so handleCommand and the response publish do not run on the Paho
         * callback thread.
         */
        public void run() 
        { 
            String[] topic; 
            
            // A message whose topic is exactly LOST is also handled as a lost connection.
            if (this.event.equals("LOST"))
            {
                if (null != callback) 
                {
                    logger.log(1,tag,"Signaling LOST callback");
                    callback.onConnectionLost();
                }
                logger.log(2,tag,"Mqtt callback thread done.");
            }
            else
            {
                topic = validateTopic(event,payload);

                if (null != topic && null != callback) 
                {
                    logger.log(2,tag,"Signaling message handler callback");
                    // The returned bytes are published at QoS 2 to the response path of the
                    // command level. A failed publish is only logged, and a command the handler
                    // could not read (null) gets no response.
                    byte[] response= callback.handleCommand(topic[0],topic[1],topic[4],payload);
                    try
                    {
                        // Respond to the command when we return from the message handler.
                        if (null != response)
                            mqttConnection.publish(apb.getResponsePath(topic[4]),2,response);
                    }
                    catch (MqttException me) 
                    { 
                        logger.log(0,tag,"Responding to the " + topic[4]+ 
                                   " command threw an MqttException. Reason: " + me.getMessage());
                        me.printStackTrace(); 
                    }
                }
                logger.log(2,tag,"Mqtt callback thread done.");
            }
        }
    }
    
    
    private class MqttEventListener implements MqttCallback 
    {
        public void connectionLost(Throwable cause) 
        {
            // Clearing the flag first makes a later shutdown() skip the publish, the save and the
            // disconnect.
            connected = false;
            apb.setConnectionState("LOST"); 
            
            new Thread(new CallbackTask()).start();
            logger.log(1,tag,"AHD: Connection to " + mqttUrl + " lost!" + cause);
        }

        public void deliveryComplete(IMqttDeliveryToken token) 
        {
            logger.log(1,tag,"AHD: Delivery complete callback: Publish Completed " + Arrays.toString(token.getTopics()));
        }

        public void messageArrived(String subTopic, MqttMessage message) throws Exception 
        {
            // Each message gets its own thread, so commands may be handled at the same time and
            // their responses may go out in any order.
            new Thread(new CallbackTask(subTopic,message.getPayload())).start();
            logger.log(1,tag,"Thread to handle MQTT message started");
        }
    }
}
