/*
 * Supplies the OPC UA parts of the gateway and runs the sync pipeline: scheduled producers each
 * read one value per period through a pooled server connection and put a message on a shared
 * bounded queue, while one consumer drains that queue to the IOT server. The base class's init
 * must run before sync, since sync relies on the integrator config, IOTCS access manager and
 * gateway id that init sets.
 */
package com.oracle.iot.opc.demo.client;

import com.oracle.iot.opc.demo.client.manager.OpcClientPool;
import com.oracle.iot.opc.demo.client.manager.OpcUaServerAccessManager;
import com.oracle.iot.opc.demo.client.manager.SourceServerAccessManager;
import com.oracle.iot.opc.demo.client.models.iot.Message;
import com.oracle.iot.opc.demo.client.models.persistence.DeviceMessagingRecord;
import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class OpcUaGateway extends Gateway {

    
    public static int POLLING_INTERVAL_IN_MINUTE = 5;
     
     /** The logger. */
    static final Logger logger = Logger.getLogger(OpcUaGateway.class);
        
    @Override
    protected SourceServerAccessManager initServerAccessManager(IntegratorConfig config) {
        return new OpcUaServerAccessManager(config);

    }
    
 
    @Override
    protected String createGatewayHardwareId(String syncName) {
        // The millisecond suffix gives each registration a different hardware id; for example,
        // sync name plant1 at 1700 ms gives OpcUaGatewayplant11700.
        return "OpcUaGateway"+syncName+System.currentTimeMillis();
    }


    @Override
    protected String createGatewayName(String syncName) {
        return "OPC UA Gateway for " + syncName;
    }

    
    @Override
    public void sync(String syncName, int periodInSeconds, int connectionPoolSize) {
        // Holds at most 100 messages, and a producer's put blocks while the queue is full.
        BlockingQueue<Message> queue = new ArrayBlockingQueue<Message>(100);
        List<DeviceMessagingRecord> syncedDeviceMessagingRecordList = getPersistenceManager().getSyncedDeviceMessagingRecordList(syncName);

        // The consumer's loop keeps one of the two threads until it is interrupted, which leaves
        // the other thread for all producers.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        logger.info("OpcUaGateway.sync(): " + syncedDeviceMessagingRecordList.size() + "records found.");
        OpcClientPool clientPool = OpcClientPool.createPool(getIntegratorConfig(), connectionPoolSize);
        // schedule a producer for each record that periodically reads the value and writes
        // it to the Blocking Queue
        for (DeviceMessagingRecord record : syncedDeviceMessagingRecordList) {
            MessageProducer producer = new MessageProducer(queue, 
                    record,
                    clientPool);
            executor.scheduleAtFixedRate(producer, 1, periodInSeconds, TimeUnit.SECONDS);
            logger.debug("Producer for thread started: " + record);
        }

        MessageConsumer consumer = new MessageConsumer(queue, getIotcsAccessManager(), getGatewayId());
        // Scheduled once rather than at a fixed rate, because run loops on its own.
        executor.schedule(consumer, 1, TimeUnit.SECONDS);
        logger.debug("Consumer started");    
    }
}
