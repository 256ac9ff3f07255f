/*
 * Loads a JSON mapping file into a NodeMapping with Jackson and indexes it two ways: typedef to
 * destination name, and typedef to a map from source-field NodePath to destination field. The
 * constructor reads the file, then builds both maps; if reading or parsing fails, the error is
 * logged and both maps and getters stay null.
 */
package com.oracle.iot.opc.demo.client.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.iot.opc.demo.client.models.opcua.NodeMapping;
import com.oracle.iot.opc.demo.client.models.opcua.NodePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class MappingManager {

    private ObjectMapper mapper = new ObjectMapper();
    private NodeMapping mapping;

    private Map<String, String> afTemplateToBOMap;
    private Map<String, Map<NodePath, String>> templateFieldsMap;

    final static Logger logger = Logger.getLogger(MappingManager.class);

    public MappingManager(String mapPath) {

        try (Scanner scanner = new Scanner(new File(mapPath))) {
            // The \Z delimiter makes next() return the whole file as one token; an empty file
            // makes next() throw NoSuchElementException, which neither catch handles.
            String mapContent = scanner.useDelimiter("\\Z").next();
            mapping = mapper.readValue(mapContent, NodeMapping.class);
        } catch (FileNotFoundException e) {
            logger.error("File in path " + mapPath + " not found.", e);
        } catch (IOException e) {
            logger.error("Can't create a mapping object due to IO exception.", e);
        }

        createMapper();
    }

    private void createMapper() {

        if(mapping == null)
            return;

        afTemplateToBOMap = new HashMap<>();
        templateFieldsMap = new HashMap<>();

        List<NodeMapping.NodeBOMapping> templates = mapping.getMappings();

        // A repeated typedef overwrites the earlier dest, while its fields merge into the same
        // inner map, where a repeated source field keeps the last destField.
        for(NodeMapping.NodeBOMapping template : templates){
            afTemplateToBOMap.put(template.getTypedef(), template.getDest());
            for (NodeMapping.NodeBOMapping.FieldMapping field : template.getFields()) {
                templateFieldsMap.computeIfAbsent(template.getTypedef(),
                        map -> new HashMap<>()).put(new NodePath(field.getSrcField()),field.getDestField());
            }
        }
    }


    public Map<String, String> getAfTemplateToBOMap() {
        return afTemplateToBOMap;
    }

    public void setAfTemplateToBOMap(Map<String, String> afTemplateToBOMap) {
        this.afTemplateToBOMap = afTemplateToBOMap;
    }

    public Map<String, Map<NodePath, String>> getTemplateFieldsMap() {
        return templateFieldsMap;
    }

    public void setTemplateFieldsMap(Map<String, Map<NodePath, String>> templateFieldsMap) {
        this.templateFieldsMap = templateFieldsMap;
    }
}
