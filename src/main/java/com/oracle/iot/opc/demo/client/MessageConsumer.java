package com.oracle.iot.opc.demo.client;

import com.oracle.iot.opc.demo.client.manager.IOTCSAccessManager;
import com.oracle.iot.opc.demo.client.models.iot.Message;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Takes messages off the shared queue and sends them to the IOT server; the loop keeps its thread
 * until the thread is interrupted.
 */
public class MessageConsumer implements Runnable {


    private BlockingQueue<Message>    queue;
    private IOTCSAccessManager iotcsAccessManager;
    private String gatewayId;
    
    /** The logger. */
    static final Logger logger = Logger.getLogger(MessageConsumer.class);
    
    public MessageConsumer(BlockingQueue<Message>    queue,
            IOTCSAccessManager iotcsAccessManager,
            String gatewayId) {

        this.queue = queue;
        this.iotcsAccessManager = iotcsAccessManager;
        this.gatewayId = gatewayId;
    }
    
    public void run() {

        // The temporary token used to authorize the data messages
        String token = iotcsAccessManager.getGlobalToken(gatewayId);
        
        boolean running = true;
        logger.info("****\n****\nStarting MessageConsumer \n****\n****");
        while (running) {
            boolean empty = queue.isEmpty();
            logger.debug("\n\n****\n****\nMessageConsumer: empty = " + empty + " queue.size() = " + queue.size() + "\n****\n****");
            // With this as the only taker, poll after a non-empty check returns a message rather
            // than null.
            if (!queue.isEmpty()) {
                Message msg = queue.poll();

                logger.info("Dequeued message: " + msg);
                int status = iotcsAccessManager.sendDataMessage(gatewayId, token, msg);
                // On a client error, refresh the token and resend once
                if (400 <= status &&  status < 500) {
                	token = iotcsAccessManager.getGlobalToken(gatewayId);
                	// The retry's status is not checked; a message that fails twice is dropped.
                	iotcsAccessManager.sendDataMessage(gatewayId, token, msg);
                }
            }
            else {
                try {
                    logger.debug("MessageConsumer SLEEPing");

                    // Waits 2000 ms when the queue is empty instead of spinning.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                    running = false;
                }
            }
        }
    }
}
