package valvinia;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * 
 * The NodeId converter converts the desired String or Integer namespaces to the format needed to enter the Publisher Data Nodes
 *
 *set filename=valvinia.jar
 *set dir=C:\Gateway\demo\%filename%
 *
 *java -cp %dir%; valvinia.NodeIdConverter %1 %2 %3 %4 %5 %6
 *
 */
public class NodeIdConverter {
	
	public static void main(String[] args) {
		
		try {
			
	        System.out.print("Command line args:");
	        for (String arg : args) {
	            System.out.print(" " + arg);
	        }
	        System.out.println("");
	        
	        // Stays 0, the OPC UA namespace, when no -idx is given.
	        int namespaceIndex = 0;
	        Object identifier = null;

	        // Reads flag/value pairs. A later -s or -n replaces an earlier identifier. A trailing
	        // flag without a value throws ArrayIndexOutOfBoundsException.
	        for (int i = 0; i < args.length; i += 2) {
                if (args[i].equals("-idx")) {
                    namespaceIndex = Integer.parseInt(args[i + 1]);
                }
                if (args[i].equals("-s")) {
                    identifier = args[i + 1];
                }
                if (args[i].equals("-n")) {
                    identifier = Integer.parseInt(args[i + 1]);
                    System.out.println("args[i + 1] = " + args[i + 1] + " identifier = " + identifier);
                }		              
            }

            NodeId nid = null;
            // When neither -s nor -n is given, identifier is null and toString() throws
            // NullPointerException.
            if (identifier instanceof Integer){        
                nid = new NodeId(namespaceIndex, (int)identifier);        
            } else {
                nid = new NodeId(namespaceIndex, identifier.toString());
            }
    		// Prints the text form, e.g. "ns=2;s=Tag1" or "ns=2;i=1001".
    		System.out.println("nodeid = " + nid.toParseableString());
		} catch (Exception e){
			// Every failure, including a non-numeric -idx or -n value, ends the program as an
			// unchecked exception.
			throw new RuntimeException(e);
		}

	}

}
