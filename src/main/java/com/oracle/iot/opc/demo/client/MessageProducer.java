package com.oracle.iot.opc.demo.client;

import com.oracle.iot.opc.demo.client.manager.OpcClientPool;
import com.oracle.iot.opc.demo.client.manager.OpcUaServerAccessManager;
import com.oracle.iot.opc.demo.client.models.iot.Message;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaObject;
import com.oracle.iot.opc.demo.client.models.opcua.OpcUaValue;
import com.oracle.iot.opc.demo.client.models.persistence.DeviceMessagingRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Each run reads one value for one record and queues one message; the gateway schedules it
 * repeatedly.
 */
public class MessageProducer implements Runnable {

    private BlockingQueue<Message> queue;
    private DeviceMessagingRecord record;
    private OpcClientPool clientPool;
    /** The logger. */
    static final Logger logger = Logger.getLogger(MessageProducer.class);
    
    public MessageProducer(BlockingQueue<Message> queue,
            DeviceMessagingRecord record,
            OpcClientPool clientPool) {
        this.queue = queue;
        this.record = record;
        this.clientPool = clientPool;
    }
    
    public void run() {

        // Declared outside the try so the finally block can return it to the pool.
        OpcUaServerAccessManager serverAccessManager = null;
        // Every exception is caught because a scheduled task that throws gets no further runs. put
        // blocks while the queue is full, holding the pooled client.
        try {
            // Get OPC UA Server Access Manager from pool
            serverAccessManager = clientPool.acquire();
            
            // get the last reported value from the OPC UA Server using the WebId(Node ID) as an identifier
            OpcUaObject ouo = serverAccessManager.getValueByIdentifier(record.getPiPointWebId());
            
            // get the data Value from the OPC UA object
            OpcUaValue value = ouo.getValue();
            // build a message to be sent to the IoT Cloud Service
            Message message = createDeviceMessage(record, value);
            
            // put the message on the queue
            queue.put(message);
        }
        catch (Exception e) {
            logger.error("Exception received:", e);
        }
        finally {
            // return the server access manager to the pool
            if (serverAccessManager != null) {
                // Only a client that was actually acquired is released.
                clientPool.release(serverAccessManager);
            }
        }
    }
    
    
    /**
     * Creates and returns a device message based on the specified synchronization record and value to
     * synchronize. The associated device is identified by the synchronization record, while the device data
     * item holds the synchronization value.
     * 
     * @param record the synchronization record that links the data point value to a device data item
     * @param value the data point value to send as a new device message
     * 
     * @return a {@linkplain Message} representation of the data point value to publish to a remote IOT server
     */
    private Message createDeviceMessage(final DeviceMessagingRecord record, final OpcUaValue value) {

        Message message = new Message();

        // The client id is the record's PI point web id, the node identifier used for the read.
        message.setClientId(record.getPiPointWebId());

        message.setPriority("HIGH");
        message.setReliability("BEST_EFFORT");
        // Event time is when the message is built, not a timestamp from the OPC UA server.
        message.setEventTime(System.currentTimeMillis());
        message.setType("DATA");
        // For example, a model URN "urn:a:b" gives the format "urn:a:b:attributes".
        message.setFormat(record.getDeviceModelUrn() + ":attributes");
        // Source is the device id of the indirectly connected device for this record.
        message.setSource(record.getDeviceId());

        Map<String, Object> dataItems = new HashMap<>();
        // One data item per message, keyed by the sanitized attribute name.
        dataItems.put(toCompatibleAttributeName(record.getAttributeName()), value.getValue());
        message.setDataItems(dataItems);

        return message;
    }


    /**
     * Converts the given template attribute name to a compatible attribute name
     * by removing every character other than alphanumeric characters, hyphen
     * ('-'), underscore ('_') and tilde ('~').
     * 
     * @param templateAttributeName
     *            a template attribute name source that may include other
     *            characters
     * 
     * @return a compatible form of the given attribute name
     */
    protected String toCompatibleAttributeName(String templateAttributeName) {
        // For example, "Temp (°C)" becomes "TempC"; a null name throws NullPointerException.
        return templateAttributeName.replaceAll("[^a-zA-Z0-9-_~]", "");
    }

}
