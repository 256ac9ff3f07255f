/*
 * Identifies a node by its ordered browse names, for use as a hash key. The constructor copies the
 * names and caches a hash of their concatenation. The list is never handed out or changed
 * afterwards, so the cached hash stays valid. equals compares the names element by element.
 */
package com.oracle.iot.opc.demo.client.models.opcua;

import java.util.ArrayList;
import java.util.List;

public class NodePath {
    private ArrayList<String> browseNames = new ArrayList<String>();
    private String hashString;
    private int cachedHashCode;
    
    public String getName() {
        int lastIndex = browseNames.size() - 1;
        if (lastIndex >= 0) {
            return browseNames.get(lastIndex);
        }
        return "null";  // avoid null
    }
    
    public NodePath(List<String> browseNames) {
        
        StringBuffer sb = new StringBuffer();
        for (String name : browseNames) {
            sb.append(name);
            this.browseNames.add(name);
        }
        hashString = sb.toString();
        // Names are joined without a separator, so ["ab","c"] and ["a","bc"] share the hash of
        // "abc"; equals still tells them apart.
        cachedHashCode = hashString.hashCode(); 
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodePath)) {
            return false;
        }
        NodePath other = (NodePath) o;
        
        if (this.browseNames.size() == other.browseNames.size()) {
            for (int i = 0; i < browseNames.size(); i++) {
                if (!this.browseNames.get(i).equals(other.browseNames.get(i))) {
                    return false;
                }
            }
        }
        else {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() { 
        return cachedHashCode;
    }
    
    /**
     * Returns a copy, so callers cannot change the names behind the cached hash.
     */
    public List<String> getBrowseNames() {
        return new ArrayList<String>(this.browseNames);
    }

    @Override
    public String toString() {
        return (browseNames != null) ? browseNames.toString() : "null";
    }


}
