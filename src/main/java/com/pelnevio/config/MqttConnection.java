/*
 * Wraps a Paho MqttClient and one MqttConnectOptions object that the setters fill in. connect()
 * hands those options to the client, so configureWill, setCredentials, setKeepAlive and
 * setSocketFactory must be called before connect() to take effect. The setters report problems
 * through return values ("OK" or a message, or a boolean) rather than exceptions. connect,
 * subscribe, publish and disconnect pass MqttException on to the caller.
 */
package com.pelnevio.config;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

/**
 * An encapsulation of the MQTT connection to make it easier to
 * interact with.
 */
public class MqttConnection 
{
    private MqttClient objClient = null;
    private MqttConnectOptions objOptions = null;
    
    public  MqttConnection(String brokerUrl, String id, String persistenceDir) throws MqttException
    { 
        objOptions = new MqttConnectOptions();
        // With clean session off, the broker keeps this client id's subscriptions and pending QoS
        // 1 and 2 messages across reconnects.
        objOptions.setCleanSession(false);
        
        // The file persistence stores in-flight messages under persistenceDir, so that directory
        // must be writable.
        objClient = new MqttClient(brokerUrl, id, new MqttDefaultFilePersistence(persistenceDir));
    }
    
    // The will message is LOST; it is retained only for QoS 2.
    public String configureWill(int qos, String wt)
    {
        String  result = "OK";
        boolean retain;
        
        // Only QoS 0 to 2 is accepted; for example, qos 3 returns the error text and leaves the
        // will unset.
        if (null == this.objOptions || qos > 2 || qos < 0)
            result = "The Qos value " + qos + " was out of range or there was an error " +
                     "constructing the MqttConnectionOptions object";
        else
        {
            // With qos 2 the LOST will is retained on the topic for later subscribers; with qos 0
            // or 1 it is not.
            retain = (qos == 2)? true : false;
            this.objOptions.setWill(wt,"LOST".getBytes(),qos,retain);
        }
        return result;
    }
    
    public String setCredentials(String id, String password)
    {
        String result = "OK";
        if (null == this.objOptions || null == password)
            result = "At least one of the input parameters was null or there was an error" + 
                     " constructing the MqttConnectionOptions object";
        else
        {
            // The password is set before the id is checked, so a null id returns the error text
            // but still leaves the password in the options.
            this.objOptions.setPassword(password.toCharArray());
            if (null != id) this.objOptions.setUserName(id);
            else result = "At least one of the input parameters was null or there was an error" + 
                          " constructing the MqttConnectionOptions object";
        }
        return result;
    }
    
    public void connect() throws MqttSecurityException, MqttException
    { this.objClient.connect(objOptions); }
    
    public void subscribe(String topicName, int qos) throws MqttException 
    { this.objClient.subscribe(topicName,qos); }

    public void publish(String topic, int qos, byte[] payload) throws MqttException 
    {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        this.objClient.publish(topic, message);
    }
    
    public void setCallback(final MqttCallback callback) { this.objClient.setCallback(callback); }
    
    public boolean setKeepAlive(int interval)
    {
        boolean result = false;
        // A negative interval is rejected and returns false; 0 is passed through to the options.
        if (null != objOptions && interval >= 0)
        { 
            objOptions.setKeepAliveInterval(interval); 
            result = true;
        }
        return result;
    }
    
    public boolean setSocketFactory(final SSLSocketFactory sslFactory) 
    { 
        boolean result;
        if (null == objOptions && null == sslFactory)
        {
            result = false;
        }
        else
        {
            objOptions.setSocketFactory(sslFactory);
            result = true;
        }
        return result;
    }
    
    public void disconnect() throws MqttException
    {
        // Paho's close() throws if the client is still connected, so disconnect must come first.
        this.objClient.disconnect();
        this.objClient.close();
    }
}
