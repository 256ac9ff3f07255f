/*
 * Parses textual OPC UA node identifiers into Milo NodeId objects.
 */
package com.oracle.iot.opc.demo.client.util;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class OpcUaUtils {

    public static NodeId parseNodeId(String nid) {
        return  NodeId.parse(nid);
    }
}
