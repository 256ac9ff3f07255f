/*
 * A fixed-size pool of OPC UA server access managers kept in a bounded blocking queue. createPool
 * fills it with connectionCount managers sharing one config; callers take one with acquire and
 * hand it back with release.
 */
package com.oracle.iot.opc.demo.client.manager;

import com.oracle.iot.opc.demo.client.models.persistence.IntegratorConfig;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class  OpcClientPool {
    final static Logger logger = Logger.getLogger(OpcClientPool.class);
    private final int connectionCount;
    private final IntegratorConfig config;
    private BlockingQueue<OpcUaServerAccessManager> queue;

    private OpcClientPool( IntegratorConfig config, int connectionCount) {
        if(connectionCount <=0) {
            throw new IllegalArgumentException("The parameter connectionCount must be greater than 0.");
        }
        this.connectionCount=connectionCount;
        this.config=config;
        // Capacity equals connectionCount, so the queue holds at most as many managers as were
        // created.
        this.queue = new ArrayBlockingQueue<>(connectionCount);
    }

    public  OpcUaServerAccessManager acquire() {
        try {
            // take() blocks while every manager is checked out; an interrupt is rethrown as a
            // RuntimeException.
            return queue.take();
        }
        catch(Exception e) {
            logger.error("Exception received: ", e);
            throw new RuntimeException(e);
        }
    }

    public  void release(OpcUaServerAccessManager mgr)
    {
        // offer() never blocks; if the queue is already full, the manager is only logged and not
        // stored.
        if(!queue.offer(mgr))
        {
            logger.error("release() called, but queue is already full!");
        }
    }

    public static OpcClientPool createPool( IntegratorConfig config, int connectionCount) {
        OpcClientPool pool = new OpcClientPool(config,connectionCount);
        for(int i=0; i<connectionCount; i++) {
            // Every offer succeeds here because the queue starts empty with exactly
            // connectionCount slots.
            pool.queue.offer(new OpcUaServerAccessManager(config));
        }
        return pool;
    }
}
